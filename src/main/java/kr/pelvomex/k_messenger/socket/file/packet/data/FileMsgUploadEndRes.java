/*
 * Decodes the upload-end reply from a decrypted buffer holding a message session id at index 0 and
 * a file id at index 4, both 4-byte ints.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public class FileMsgUploadEndRes extends FilePacketBase implements Serializable {

    private int msgSessionId;
    private int fileId;

    public FileMsgUploadEndRes(int msgSessionId, int fileId) {

        this.msgSessionId = msgSessionId;
        this.fileId = fileId;
    }

    /**
     * Absolute reads leave the reader index unchanged; fewer than 8 bytes make getInt throw
     * IndexOutOfBoundsException.
     */
    public static FileMsgUploadEndRes makePacket(ByteBuf buf) {

        int offSet = 0;

        int msgSessionId = buf.getInt(offSet);
        offSet += Integer.BYTES;

        int fileId = buf.getInt(offSet);

        return new FileMsgUploadEndRes(msgSessionId, fileId);

    }

    public int getMsgSessionId() {
        return msgSessionId;
    }

    public int getFileId() {
        return fileId;
    }

}
