/*
 * Decodes a download-chunk reply from a decrypted buffer holding a 4-byte session id, a 4-byte
 * data size and then that many data bytes. The data is copied into a new array. Reads are absolute
 * from index 0, so the payload must start there.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class FileDownloadingRes {
    private int fileSessionId;
    private int dataSize;
    private byte[] binary;

    public FileDownloadingRes(int fileSessionId, int dataSize, byte[] binary) {
        this.fileSessionId = fileSessionId;
        this.dataSize = dataSize;
        this.binary = binary;
    }

    public static FileDownloadingRes makePacket(ByteBuf buf) {

        int offSet = 0;

        int sessionId = buf.getInt(offSet);
        offSet += Integer.BYTES;

        int dataSize = buf.getInt(offSet);
        offSet += Integer.BYTES;

        // Checks against capacity, not readable bytes: with capacity 108 and offSet 8, sizes 0 to
        // 100 pass, and negative or larger values throw before any array is allocated.
        if (dataSize < 0 || dataSize > buf.capacity() - offSet) {
            throw new IndexOutOfBoundsException("dataSize: " + dataSize + ", available: " + (buf.capacity() - offSet));
        }

        byte[] binary = new byte[dataSize];
        buf.getBytes(offSet, binary);


        return new FileDownloadingRes(sessionId, dataSize, binary);
    }

    public int getFileSessionId() {
        return fileSessionId;
    }

    public int getDataSize() {
        return dataSize;
    }

    /**
     * Returns the array itself, so changes the caller makes are seen by this object.
     */
    public byte[] getBinary() {
        return binary;
    }
}
