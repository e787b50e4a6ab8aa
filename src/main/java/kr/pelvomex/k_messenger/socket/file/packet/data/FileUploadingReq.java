package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileUploadingReq extends FilePacketBase implements Serializable
{
	//---------------------------------------------------------------------------------------------
	/**
	* 서버로 전송할 패킷을 생성한다.
	* 
	* @param nFileSessionId
	* @param chunk
	* @param secretKey 문자 암호화 시 사용할 대칭키 객체
	* @param iv 문자 암호화 시 사용할 초기화 벡터 객체
	* 
	* @return 서버로 전송가능한 완전한 형태의 패킷
	 */
	public static ByteBuf create(int nFileSessionId, byte[] chunk, SecretKeySpec secretKey, IvParameterSpec iv)
	{
		/* data section 설정 */
		// nFileSessionId + nChunkSize + Chunk 데이터
		ByteBuf plainBuf = Unpooled.buffer(8 + chunk.length);
		// The capacity 8 + chunk.length matches the bytes written, so array() holds no trailing
		// bytes. A 4096-byte chunk gives 4104 bytes of plaintext.
		plainBuf.writeInt(nFileSessionId);	// nFileSessionId
		// An empty chunk still produces an 8-byte payload with nChunkSize 0.
		plainBuf.writeInt(chunk.length);	// nChunkSize
		plainBuf.writeBytes(chunk);			// Chunk 데이터
		
		/* data section 암호화 */
        byte[] encryptedData = ChatCipherUtil.encrypt_AES256_CBC(secretKey, iv, plainBuf.array());

		/* data section Direct 버퍼에 writing */
		int totalLen = FilePacketBase.HEADER_SIZE + encryptedData.length;
		ByteBuf sendBuf = Unpooled.directBuffer(totalLen + 4);
		sendBuf.writeInt(totalLen);							// nLength
		sendBuf.writeInt(FilePackets._NET_FILE_UPLOADING.code);	// nCommand
		sendBuf.writeInt(0); 								// nResult
		sendBuf.writeInt(0);								// nParam1
		sendBuf.writeInt(0);								// nParam2
		//data
        sendBuf.writeBytes(encryptedData);

		return sendBuf;
	}
}
