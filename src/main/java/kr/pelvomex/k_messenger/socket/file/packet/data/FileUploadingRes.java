/*
 * Decodes the server's reply to an uploaded file chunk: makePacket reads a session id and the
 * current position.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

public class FileUploadingRes
{
	//---------------------------------------------------------------------------------------------
	private int fileSessionId;
	private long currentPos;
	
	public FileUploadingRes(int fileSessionId, long currentPos)
	{
		this.fileSessionId = fileSessionId;
		this.currentPos = currentPos;
	}
	
	// 패킷 수신
	public static FileUploadingRes makePacket(ByteBuf buf)
	{
		int fileSessionId = buf.getInt(0);
		// The long starts at offset 4, right after the 4-byte session id, so the buffer needs at
		// least 12 bytes from index 0.
		long currentPos = buf.getLong(4);
		
		return new FileUploadingRes(fileSessionId, currentPos);
	}

	
	public int getFileSessionId()
	{
		return fileSessionId;
	}
	
	public long getCurrentPos()
	{
		return currentPos;
	}
}
