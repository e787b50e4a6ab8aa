/*
 * Decodes the end-of-download notice for a message file from a decrypted buffer: a message session
 * id at index 0 and a file id at index 4, both 4-byte ints read with absolute indexes.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public class FileMsgDownloadEnd extends FilePacketBase implements Serializable {
    private int msgSessionId;
    private int fileId;

    public FileMsgDownloadEnd(int msgSessionId, int fileId) {
        this.msgSessionId = msgSessionId;
        this.fileId = fileId;
    }

    /**
     * Expects the payload to start at index 0 with at least 8 bytes present; the reader index is
     * not moved.
     */
    public static FileMsgDownloadEnd makePacket(ByteBuf buf)
    {
        int offSet = 0;

        int sessionId = buf.getInt(offSet);
        offSet += Integer.BYTES;

        int fileId = buf.getInt(offSet);

        return new FileMsgDownloadEnd(sessionId, fileId);
    }

    public int getMsgSessionId() {
        return msgSessionId;
    }

    public int getFileId() {
        return fileId;
    }
}
