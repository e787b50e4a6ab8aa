package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

/**
 * 파일 업로드 시작 알림
 */
public class FileUploadBeginReq extends FilePacketBase implements Serializable
{
	//---------------------------------------------------------------------------------------------
	/**
	* 서버로 전송할 패킷을 생성한다.
	* 
	* @param nFileSessionId
	* @param nFileId
	* @param nFileSize
	* @param secretKey 문자 암호화 시 사용할 대칭키 객체
	* @param iv 문자 암호화 시 사용할 초기화 벡터 객체
	* 
	* @return 서버로 전송가능한 완전한 형태의 패킷
	 */
	public static ByteBuf create(int nFileSessionId, int nFileId, long nFileSize, SecretKeySpec secretKey, IvParameterSpec iv)
	{
		/* data section 설정 */
		// nFileSessionId + nFileId + nFileSize
		ByteBuf plainBuf = Unpooled.buffer(16);
		
		// 4 + 4 + 8 fills the 16-byte capacity exactly, so array() carries no unwritten bytes into
		// the cipher.
		plainBuf.writeInt(nFileSessionId);	// nFileSessionId
		plainBuf.writeInt(nFileId);			// nFileId
		plainBuf.writeLong(nFileSize);	// nFileSize	  
		
		/* data section 암호화 */
        byte[] encryptedData = ChatCipherUtil.encrypt_AES256_CBC(secretKey, iv, plainBuf.array());

		/* 휴. 네트워크 버퍼에 전송할 버퍼를 만든다. 이때 지정한 용량은 초과하여도 상관없다. 내부적으로 확장될 것이다. */
		int totalLen = FilePacketBase.HEADER_SIZE + encryptedData.length;
		
		ByteBuf sendBuf = Unpooled.directBuffer(totalLen + 4);
		// nLength covers the four header ints and the ciphertext, but not its own 4 bytes. That is
		// why the capacity is totalLen + 4.
		sendBuf.writeInt(totalLen);									// nLength
		sendBuf.writeInt(FilePackets._NET_FILE_UPLOAD_BEGIN.code);	// nCommand
		sendBuf.writeInt(0); 										// nResult
		sendBuf.writeInt(0);										// nParam1
		sendBuf.writeInt(0);										// nParam2
		//data
        sendBuf.writeBytes(encryptedData);

		return sendBuf;
	}
}
