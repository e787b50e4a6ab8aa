/*
 * Decodes the relay server's reply during a message file upload: makePacket reads the session id,
 * file id and current position from fixed offsets of the given buffer and wraps them in a holder
 * exposed through getters.
 */
package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

/**
 * 메시지 파일전송 중 중계서버로부터 파일전송 패킷 응답
 */
public class FileMsgUploadingRes extends FilePacketBase implements Serializable
{
	private int msgSessionId;
	private int fileId;
	private long currentPos;
	
	//---------------------------------------------------------------------------------------------
	public FileMsgUploadingRes(int msgSessionId, int fileId, long currentPos)
	{
		this.msgSessionId = msgSessionId;
		this.fileId = fileId;
		this.currentPos = currentPos;
	}

	// 패킷 수신
	public static FileMsgUploadingRes makePacket(ByteBuf buf)
	{
		// These absolute big-endian reads at offsets 0, 4 and 8 leave the reader index untouched;
		// the buffer needs at least 16 bytes from index 0.
		int msgSessionId = buf.getInt(0);
		int fileId = buf.getInt(4);
		long currentPos = buf.getLong(8);
		
		return new FileMsgUploadingRes(msgSessionId, fileId, currentPos);
	}
	
	public int getMsgSessionId()
	{
		return msgSessionId;
	}
	
	public int getFileId()
	{
		return fileId;
	}
	
	public long getCurrentPos()
	{
		return currentPos;
	}
}
