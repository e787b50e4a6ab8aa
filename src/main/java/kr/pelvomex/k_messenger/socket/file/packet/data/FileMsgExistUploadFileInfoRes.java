/*
 * Decodes the reply about an upload that already exists for a message file. It holds two 4-byte
 * ids at 0 and 4, then 8-byte current and total sizes at 8 and 16, 24 bytes in all. makePacket
 * advances a running offset by each field's width and reads with absolute indexes, so the buffer's
 * reader index is left alone.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public class FileMsgExistUploadFileInfoRes extends FilePacketBase implements Serializable {

    private int msgSessionId;
    private int fileId;
    private long curFileSize;
    private long totalFileSize;

    public FileMsgExistUploadFileInfoRes(int msgSessionId, int fileId, long curFileSize, long totalFileSize) {
        this.msgSessionId = msgSessionId;
        this.fileId = fileId;
        this.curFileSize = curFileSize;
        this.totalFileSize = totalFileSize;
    }

    public static FileMsgExistUploadFileInfoRes makePacket(ByteBuf buf)
    {
        int offSet = 0;

        int msgSessionId = buf.getInt(offSet);
        offSet += Integer.BYTES ;

        int fileId = buf.getInt(offSet);
        offSet += Integer.BYTES ;

        long curFileSize = buf.getLong(offSet);
        offSet += Long.BYTES ;

        // Reads bytes 16 to 23; a shorter buffer makes getLong throw IndexOutOfBoundsException.
        long totalFileSize = buf.getLong(offSet);

        return new FileMsgExistUploadFileInfoRes(msgSessionId, fileId, curFileSize, totalFileSize);
    }

    public int getMsgSessionId() {
        return msgSessionId;
    }

    public int getFileId() {
        return fileId;
    }

    public long getCurFileSize() {
        return curFileSize;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }
}
