/*
 * Decodes a download-begin response body by absolute offsets: an int session id at 0, a long total
 * size at 4, a long start position at 12, then two zero-terminated strings from offset 20.
 * makePacket reads the numbers with getInt/getLong, which leave the reader index untouched. It
 * passes each string to byteToString, which returns the terminator's position so the next read can
 * start just past it. The decoded values are kept in fields set once by the constructor.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class EncFileDownloadBeginRes {
	
	private int fileSessionId;
    private long fileTotalSize;
	private long startPosition;
    private String fileSaveName;
    private String fileOriginName;

    /*
	int			session_id;
    long long   total_size;
	long long	start_position;
	char		save_file_name[_MAX_PATH+1];
    char		file_name[_MAX_PATH+1];

     */
	public EncFileDownloadBeginRes(int fileSessionId, long fileTotalSize, long startPosition
            , String fileSaveName, String fileOriginName) {

		this.fileSessionId = fileSessionId;
		this.fileTotalSize = fileTotalSize;
        this.startPosition = startPosition;
        this.fileSaveName = fileSaveName;
        this.fileOriginName = fileOriginName;
	}
	
	/**
	 * The buffer must start at the body, because every offset counts from index 0; any leading
	 * header bytes would be read as the session id.
	 */
	public static EncFileDownloadBeginRes makePacket(ByteBuf byteBuf) {
		
		int idx = 0;
		
		int fileSessionId = byteBuf.getInt(idx);
		idx += Integer.BYTES;

        long fileTotalSize = byteBuf.getLong(idx);
        idx += Long.BYTES;

        long startPosition = byteBuf.getLong(idx);
        idx += Long.BYTES;
		
		StringChunk stringChunk = byteToString(byteBuf, idx);
		String fileSaveName = stringChunk.str;
		idx = stringChunk.lastIndex;
		
		// lastIndex points at the first string's terminator, so +1 skips it. For example, if "ab"
		// sits at 20–21 with the zero at 22, the second string starts at 23.
		stringChunk = byteToString(byteBuf, idx + 1);
        String fileOriginName = stringChunk.str;
		
		return new EncFileDownloadBeginRes(fileSessionId, fileTotalSize, startPosition
                , fileSaveName, fileOriginName
                );
	}
	
	
	// Reads a null-terminated string; lastIndex is the position of the terminator.
	private static StringChunk byteToString(ByteBuf byteBuf, int idx) {
		
		// Starting at idx - 1 makes an immediate terminator give length 0. Trace: 'a','b',0 at
		// 20–22 sets lastIdx to 21, then 22, length 2; a zero at 20 gives 19, then 20, length 0.
		// If no zero byte exists, getByte eventually runs past the buffer and throws.
		int lastIdx = idx - 1;
		for (int i = idx; byteBuf.getByte(i) != 0; i++) {
			lastIdx = i;
		}
		lastIdx += 1;
		byte[] bytes = new byte[lastIdx - idx];
		
		byteBuf.getBytes(idx, bytes);
		
		// The String constructor without a charset decodes with the platform default charset.
		return new StringChunk(lastIdx, new String(bytes));
	}
	
	/**
	 * Pairs a decoded string with its terminator's index so makePacket can continue reading after
	 * it.
	 */
	private static class StringChunk {
		public int lastIndex;
		public String str;
		
		public StringChunk(int lastIndex, String str) {
			this.lastIndex = lastIndex;
			this.str = str;
		}
	}

    public int getFileSessionId() {
        return fileSessionId;
    }

    public long getFileTotalSize() {
        return fileTotalSize;
    }

    public String getFileSaveName() {
        return fileSaveName;
    }

    public String getFileOriginName() {
        return fileOriginName;
    }
}
