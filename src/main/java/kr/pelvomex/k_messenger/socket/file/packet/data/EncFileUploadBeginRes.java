/*
 * Decodes the upload-begin response: one long read from absolute offset 0 of the body, stored in a
 * single field.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class EncFileUploadBeginRes {
	private long startFilePosition;

	public EncFileUploadBeginRes(long start_position) {
		this.startFilePosition = start_position;
	}
	
	public static EncFileUploadBeginRes makePacket(ByteBuf byteBuf) {
		
		int idx = 0;
		
		// Absolute getLong, so the buffer's reader index is not moved.
		long startFilePosition = byteBuf.getLong(idx);
		
		return new EncFileUploadBeginRes(startFilePosition);
	}

    public long getStartFilePosition() {
        return startFilePosition;
    }
}
