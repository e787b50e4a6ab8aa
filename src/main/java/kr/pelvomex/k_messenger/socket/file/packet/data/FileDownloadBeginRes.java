/*
 * Decodes a download-begin reply from a decrypted buffer laid out as a 4-byte session id, an
 * 8-byte total size and two zero-terminated names. makePacket moves a running offset across the
 * fixed fields, then calls byteToString twice. The second call starts at the byte after the first
 * string's terminator. All reads use absolute indexes from 0, so the buffer's reader index is left
 * unchanged and the payload must begin at index 0.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class FileDownloadBeginRes {
    private int fileSessionId;
    private int fileTotalSize;
    private String fileSaveName;
    private String fileOriginName;

    public FileDownloadBeginRes(int fileSessionId, int fileTotalSize, String fileSaveName, String fileOriginName) {
        this.fileSessionId = fileSessionId;
        this.fileTotalSize = fileTotalSize;
        this.fileSaveName = fileSaveName;
        this.fileOriginName = fileOriginName;
    }

    public static FileDownloadBeginRes makePacket(ByteBuf buf) {

        int offSet = 0;

        int sessionId = buf.getInt(offSet);
        offSet += Integer.BYTES;

        // The size is read as 8 bytes at indexes 4 to 11 and is narrowed to int only when the
        // object is built.
        long fileFileTotalSize = buf.getLong(offSet);
        offSet += Long.BYTES;

        StringChunk chunk = byteToString(buf, offSet);
        String saveName = chunk.str;

        // Steps past the terminator: with saveName "ab" at 12 and 13 and its zero at 14, the
        // origin name starts at 15.
        offSet = chunk.lastIndex + 1;
        String originName = byteToString(buf, offSet).str;

        return new FileDownloadBeginRes(sessionId, (int) fileFileTotalSize, saveName, originName);
    }

    // Reads a null-terminated string starting at offSet; lastIndex is the index of the terminator
    private static StringChunk byteToString(ByteBuf buf, int offSet) {
        // Starting one before offSet makes an empty string work: a zero at offSet leaves the value
        // at offSet - 1, the increment makes it offSet, and the array length is 0. With "ab" at
        // 12, the loop stops at 13 and the result is 14. If no zero byte follows, getByte throws
        // IndexOutOfBoundsException.
        int nullTerminatorIdx = offSet - 1;

        for (int curIdx = offSet; buf.getByte(curIdx) != 0; curIdx++) {
            nullTerminatorIdx = curIdx;
        }
        nullTerminatorIdx++;

        byte[] bytes = new byte[nullTerminatorIdx - offSet];
        buf.getBytes(offSet, bytes);

        // The bytes are decoded with the platform default charset.
        return new StringChunk(nullTerminatorIdx, new String(bytes));

    }

    public int getFileSessionId() {
        return fileSessionId;
    }

    public int getFileTotalSize() {
        return fileTotalSize;
    }

    public String getFileSaveName() {
        return fileSaveName;
    }

    public String getFileOriginName() {
        return fileOriginName;
    }

    /**
     * Carries both the decoded text and the terminator index the caller needs to find the next
     * field.
     */
    private static class StringChunk {

        public int lastIndex;
        public String str;

        public StringChunk(int lastIndex, String str) {
            this.lastIndex = lastIndex;
            this.str = str;
        }
    }
}
