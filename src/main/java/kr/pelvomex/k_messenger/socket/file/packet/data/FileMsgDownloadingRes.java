/*
 * Decodes one chunk of a message-file download from a decrypted buffer. Session id, file id and
 * data size are 4-byte ints at 0, 4 and 8, followed by dataSize bytes that are copied into a new
 * array. The size is checked before allocating, so a bad value fails with
 * IndexOutOfBoundsException.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public class FileMsgDownloadingRes extends FilePacketBase implements Serializable {
    private int msgSessionId;
    private int fileId;
    private int dataSize;
    private byte[] fileData;

    public FileMsgDownloadingRes(int msgSessionId, int fileId, int dataSize, byte[] fileData) {
        this.msgSessionId = msgSessionId;
        this.fileId = fileId;
        this.dataSize = dataSize;
        this.fileData = fileData;
    }

    public static FileMsgDownloadingRes makePacket(ByteBuf buf)
    {
        int offSet = 0;

        int sessionId = buf.getInt(offSet);
        offSet += Integer.BYTES;

        int fileId = buf.getInt(offSet);
        offSet += Integer.BYTES;

        int dataSize = buf.getInt(offSet);
        offSet += Integer.BYTES;

        // The bound is capacity minus 12: a 1036-byte buffer allows 0 to 1024 bytes of data, and
        // anything else throws.
        if (dataSize < 0 || dataSize > buf.capacity() - offSet) {
            throw new IndexOutOfBoundsException("dataSize: " + dataSize + ", available: " + (buf.capacity() - offSet));
        }

        byte[] binary = new byte[dataSize];
        buf.getBytes(offSet, binary);

        return new FileMsgDownloadingRes(sessionId, fileId, dataSize, binary);
    }

    public int getMsgSessionId() {
        return msgSessionId;
    }

    public int getFileId() {
        return fileId;
    }

    public int getDataSize() {
        return dataSize;
    }

    /**
     * The returned array is the one held by this object, not a copy.
     */
    public byte[] getFileData() {
        return fileData;
    }
}
