package kr.pelvomex.k_messenger.socket.file.packet.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

public class FileThumbnailDownloadBeginReq extends FilePacketBase implements Serializable
{
	//---------------------------------------------------------------------------------------------
	/**
	* 서버로 전송할 패킷을 생성한다.
	* 
	* @param nFileSessionId
	* @param nFileId
	* @param nThumbSize
	* @param secretKey 		문자 암호화 시 사용할 대칭키 객체
	* @param iv 			문자 암호화 시 사용할 초기화 벡터 객체
	* 
	* @return 서버로 전송가능한 완전한 형태의 패킷
	 */
	public static ByteBuf create(int nFileSessionId, int nFileId, int nThumbSize, SecretKeySpec secretKey, IvParameterSpec iv)
	{
		/* data section 설정 */
		// nFileSessionId + nFileId + nThumbSize
		ByteBuf plainBuf = Unpooled.buffer(12);
		
		// The three ints fill the 12-byte capacity exactly, so array() passes only these bytes to
		// the cipher.
		plainBuf.writeInt(nFileSessionId);	 // nFileSessionId
		plainBuf.writeInt(nFileId);			// nFileId
		plainBuf.writeInt(nThumbSize);		// nThumbSize
		
		/* data section 암호화 */
        byte[] encryptedData = ChatCipherUtil.encrypt_AES256_CBC(secretKey, iv, plainBuf.array());

		/* data section Direct 버퍼에 writing */
		int totalLen = FilePacketBase.HEADER_SIZE + encryptedData.length;
		// The extra 4 bytes hold nLength, which does not count itself.
		ByteBuf sendBuf = Unpooled.directBuffer(totalLen + 4);
		
		sendBuf.writeInt(totalLen);	// nLength
		sendBuf.writeInt(FilePackets._NET_THUMBNAIL_DOWNLOAD_BEGIN.code);	// nCommand
		sendBuf.writeInt(0); 									// nResult
		sendBuf.writeInt(0);									// nParam1
		sendBuf.writeInt(0);									// nParam2
		//data
        sendBuf.writeBytes(encryptedData);

		return sendBuf;
	}

	/**
	 * This plaintext variant writes the same three ints straight after the header. nLength is 16 +
	 * 12 = 28 and the buffer holds 32 bytes.
	 */
	public static ByteBuf create(int nFileSessionId, int nFileId, int nThumbSize)
	{
		/* data section 설정 */
		// nFileSessionId + nFileId + nThumbSize
		int totalLen = FilePacketBase.HEADER_SIZE + 12;
		ByteBuf sendBuf = Unpooled.directBuffer(totalLen + 4);
		
		sendBuf.writeInt(totalLen);				// nLength
		sendBuf.writeInt(FilePackets._NET_THUMBNAIL_DOWNLOAD_BEGIN.code);	// nCommand
		sendBuf.writeInt(0); 									// nResult
		sendBuf.writeInt(0);									// nParam1
		sendBuf.writeInt(0);									// nParam2
		//data
        sendBuf.writeInt(nFileSessionId);	 
        sendBuf.writeInt(nFileId);			
        sendBuf.writeInt(nThumbSize);		
        
		return sendBuf;
	}
}
