/*
 * Decodes the reply about an existing upload from a decrypted buffer: a 4-byte session id at 0,
 * then 8-byte current and total sizes at 4 and 12, 20 bytes in all. Absolute reads leave the
 * reader index untouched.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class FileExistUploadFileInfoRes {
    private int fileSessionId;
    private long currentFileSize;
    private long totalFileSize;

    public FileExistUploadFileInfoRes(int fileSessionId, long currentFileSize, long totalFileSize) {
        this.fileSessionId = fileSessionId;
        this.currentFileSize = currentFileSize;
        this.totalFileSize = totalFileSize;
    }

    public static FileExistUploadFileInfoRes makePacket(ByteBuf buf) {

        int offSet = 0;

        int fileSessionId = buf.getInt(offSet);
        offSet += Integer.BYTES;

        long currentFile = buf.getLong(offSet);
        offSet += Long.BYTES;

        // Reads bytes 12 to 19; a buffer shorter than 20 bytes makes getLong throw
        // IndexOutOfBoundsException.
        long totalFile = buf.getLong(offSet);


        return new FileExistUploadFileInfoRes(fileSessionId, currentFile, totalFile);
    }

    public int getFileSessionId() {
        return fileSessionId;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }
}
