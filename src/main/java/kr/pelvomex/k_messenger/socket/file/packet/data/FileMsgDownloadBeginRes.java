/*
 * Decodes a reply of two 4-byte ints from a decrypted buffer: the message session id at index 0
 * and the file id at index 4.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class FileMsgDownloadBeginRes {
    private int msgSessionId;
    private int fileId;

    public FileMsgDownloadBeginRes(int msgSessionId, int fileId) {
        this.msgSessionId = msgSessionId;
        this.fileId = fileId;
    }

    public static FileMsgDownloadBeginRes makePacket(ByteBuf buf) {

        int offSet = 0;

        int sessionId = buf.getInt(offSet);
        offSet += Integer.BYTES;

        // This is an absolute read, so the reader index stays put; a buffer under 8 bytes makes it
        // throw IndexOutOfBoundsException.
        int fileId = buf.getInt(offSet);


        return new FileMsgDownloadBeginRes(sessionId, fileId);
    }

    public int getMsgSessionId() {
        return msgSessionId;
    }

    public int getFileId() {
        return fileId;
    }
}
