/*
 * Decodes the server's reply to a file session creation request, keeping only the session id that
 * makePacket reads from the buffer's first four bytes.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

/**
 * 파일 전송을 위한 세션 생성요청에 대한 응답 패킷
 */
public class FileSessionCreateRes
{
	//---------------------------------------------------------------------------------------------
	private int fileSessionId;

	public FileSessionCreateRes(int fileSessionId)
	{
		this.fileSessionId = fileSessionId;
	}
	
	// 패킷 수신
	public static FileSessionCreateRes makePacket(ByteBuf buf)
	{
		// An absolute read at index 0 does not advance the reader index.
		int fileSessionId = buf.getInt(0);
		
		return new FileSessionCreateRes(fileSessionId);
	}
	
	public int getFileSessionId()
	{
		return fileSessionId;
	}
}
