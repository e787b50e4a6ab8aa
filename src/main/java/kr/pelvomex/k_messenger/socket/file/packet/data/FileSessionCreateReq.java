package kr.pelvomex.k_messenger.socket.file.packet.data;

import com.google.common.base.Charsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;

/**
 * 파일 전송을 위한 세션 생성요청
 */
public class FileSessionCreateReq extends FilePacketBase implements Serializable
{
	//---------------------------------------------------------------------------------------------
	/**
	* 서버로 전송할 패킷을 생성한다.
	* 
	* @param nSessionType 	세션타입.(나중에 타입이 추가될 수 있다.), 현재는 UPLOAD(0)뿐이다.
	* @param nFileSize		파일 사이즈
	* @param strFilename	짧은 파일이름(확장자제외)
	* @param nExtID			확장자 ID
	* @param secretKey 	문자 암호화 시 사용할 대칭키 객체
	* @param iv 			문자 암호화 시 사용할 초기화 벡터 객체
	* 
	* @return 서버로 전송가능한 완전한 형태의 패킷
	 */
	public static ByteBuf create(int nSessionType, long nFileSize, String strFilename, int nExtID, SecretKeySpec secretKey, IvParameterSpec iv)
	{
		/* data section 설정 */
		// nSessionType + nFileSize + strFilename + null 종료 문자 + nExtID
		ByteBuf plainBuf = Unpooled.buffer(4 + 8 + strFilename.getBytes(Charsets.UTF_8).length + 1 + 4); 

		// The capacity above must equal the bytes written, because array() returns the whole
		// backing array to the cipher. For example, a 5-byte name gives 4 + 8 + 5 + 1 + 4 = 22.
		plainBuf.writeInt(nSessionType);	// nSessionType
		plainBuf.writeLong(nFileSize);		// nFileSize
		// The name is encoded a second time here, and it must give the same byte count used for
		// the capacity.
		plainBuf.writeBytes((strFilename.getBytes(Charsets.UTF_8))); //strFilename
		// There is no length prefix for the name, so this zero byte is the only marker of where it
		// ends.
		plainBuf.writeByte(0x00); // null 종료 문자
		plainBuf.writeInt(nExtID);
		
		/* data section 암호화 */
        byte[] encryptedData = ChatCipherUtil.encrypt_AES256_CBC(secretKey, iv, plainBuf.array());

		/* data section Direct 버퍼에 writing */
		int totalLen = FilePacketBase.HEADER_SIZE + encryptedData.length;
		
		// The extra 4 bytes hold nLength itself. For example, 32 bytes of ciphertext gives
		// totalLen 48 and a 52-byte buffer.
		ByteBuf sendBuf = Unpooled.directBuffer(totalLen + 4);
		sendBuf.writeInt(totalLen);						// nLength
		sendBuf.writeInt(FilePackets._NET_FILE_SESSION_CREATE.code);	// nCommand
		sendBuf.writeInt(0); 								// nResult
		sendBuf.writeInt(0);								// nParam1
		sendBuf.writeInt(0);								// nParam2
		//data
        sendBuf.writeBytes(encryptedData);

		// The caller receives a direct buffer, which has to be released or handed to a write that
		// releases it.
		return sendBuf;
	}
}
