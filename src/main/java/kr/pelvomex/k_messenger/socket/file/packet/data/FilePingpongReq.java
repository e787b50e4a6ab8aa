package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

// 서버와의 연결 유지
public class FilePingpongReq extends FilePacketBase implements Serializable
{
	//---------------------------------------------------------------------------------------------
	/**
	 * 서버로 전송할 패킷을 생성한다.
	 * 
	 * @return 서버로 전송가능한 완전한 형태의 패킷
	 */
	public static ByteBuf create()
	{
		/* 평문 */
		ByteBuf buf = Unpooled.buffer(20);
		// This is a header-only packet of 20 bytes. nLength is 16 because it covers the four ints
		// after it and there is no data.
		buf.writeInt(HEADER_SIZE);							// nLength
		buf.writeInt(FilePackets._NET_HEARTBEAT.code);		// nCommand
		buf.writeInt(0); 									// nResult
		buf.writeInt(0);									// nParam1
		buf.writeInt(0);									// nParam2
		//data

		return buf;
	}
}
