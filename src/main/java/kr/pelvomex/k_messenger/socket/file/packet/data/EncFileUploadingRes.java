/*
 * Decodes the uploading response: an int session id at absolute offset 0, then a long current
 * position at offset 4.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class EncFileUploadingRes {
	
	private int fileSessionId;
	private long curPosition;
	/*
	int			session_id;
	long long	cur_position;
     */
	public EncFileUploadingRes(int file_session_id, long cur_position) {
		this.fileSessionId = file_session_id;
		this.curPosition = cur_position;
	}
	
	public static EncFileUploadingRes makePacket(ByteBuf byteBuf) {
		
		int idx = 0;
		
		int fileSessionId = byteBuf.getInt(idx);
		idx += Integer.BYTES;
        // The long starts right after the 4-byte int, with no padding, so the body is read as
        // packed.
        long curPosition = byteBuf.getLong(idx);
		
		
		return new EncFileUploadingRes(fileSessionId, curPosition);
	}
	
	
	public int getFileSessionId() {
		return fileSessionId;
	}
	public long getCurPosition() {
		return curPosition;
	}
}
