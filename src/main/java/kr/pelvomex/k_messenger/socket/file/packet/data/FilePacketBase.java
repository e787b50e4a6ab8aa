package kr.pelvomex.k_messenger.socket.file.packet.data;

import java.util.HashMap;
import java.util.Map;

public class FilePacketBase
{
	/**
	 * nLength counts the bytes after the length field itself: nCommand, nResult, nParam1 and
	 * nParam2 (16 bytes) plus the data. That is why send buffers are sized totalLen + 4.
	 */
	public final static int HEADER_SIZE = 16;

	public enum FilePackets
	{
		_NET_PUBKEY(5000),				// 요청(C->S)	: 공개키 전송 및 수신
		_NET_AESKEY(5001),				// 응답(S->C)	: 대칭키 전송 및 수신
		_NET_AUTH(6000),  				// 요청		: useridx, deviceidx, roomidx, userType
		_NET_HEARTBEAT(6001),   		// 요청&응답	: 연결유지
		_NET_AUTH_RESULT(6002),   		// 응답		: 로그인 결과값
		_NET_FILE_SESSION_CREATE(6003),	// 요청		: 파일전송 세션 생성
		_NET_EXIST_UPLOADFILE_INFO(6004),// 요청		: 서버에 업로드된 파일정보.
		_NET_FILE_UPLOAD_BEGIN(6005),	// 요청		: 파일업로드 시작 알림
		_NET_FILE_UPLOADING(6006),		// 요청		: 파일업로드 중
		_NET_FILE_UPLOAD_END(6007),		// 요청		: 파일업로드 완료 알림
		_NET_FILE_DOWNLOAD_BEGIN(6008),	// 요청		: 파일다운로드 시작 알림
		_NET_FILE_DOWNLOADING(6009),	// 요청		: 파일다운로드 중
		_NET_FILE_DOWNLOAD_END(6010),		// 요청		: 파일다운로드 완료 알림
		_NET_THUMBNAIL_DOWNLOAD_BEGIN(6011),// 요청		: 썸네일 다운로드 시작 알림
		
		_NET_ENC_FILE_UPLOAD_BEGIN(6012),	// 파일업로드 시작 알림 (Enc. 파일)
		_NET_ENC_FILE_UPLOADING(6013),	// 파일업로드 중 (Enc. 파일)
		_NET_ENC_FILE_UPLOAD_END(6014),	// 파일업로드 완료 알림 (Enc. 파일)
		_NET_ENC_THUMB_UPLOAD_BEGIN(6015),	// 파일업로드 시작 알림 (썸네일)
		_NET_ENC_THUMB_UPLOADING(6016),	// 파일업로드 중 (Enc. 썸네일)
		_NET_ENC_THUMB_UPLOAD_END(6017),	// 파일업로드 완료 알림 (Enc. 썸네일)
		_NET_ENC_FILE_DOWNLOAD_BEGIN(6018),	// 파일다운로드 시작 알림 (Enc. 파일)
		_NET_ENC_FILE_DOWNLOADING(6019),	// 파일다운로드 중 (Enc. 파일)
		_NET_ENC_FILE_DOWNLOAD_END(6020),	// 파일다운로드 완료 알림 (Enc. 파일)
		_NET_ENC_THUMBNAIL_DOWNLOAD_BEGIN(6021),	// 썸네일 다운로드 시작 알림 (Enc. 썸네일)
		
		_NET_MAX_COMMAND(6022),
		
		
		_NET_MSG_FILE_SESSION_CREATE(7000),		// 서버에 메시지 파일전송 세션 생성 요청
		_NET_MSG_FILE_UPLOAD_BEGIN(7001),		// 서버에 메시지 파일전송 시작 요청
		_NET_MSG_FILE_UPLOADING(7002),			// 서버에 메시지 파일전송중 요청
		_NET_MSG_FILE_UPLOAD_END(7003),			// 서버에 메시지 파일전송 완료
		_NET_MSG_FILE_SESSION_OPEN(7004), 		// 서버에 메시지 파일 download 미리 준비 요청
		_NET_MSG_FILE_DOWNLOAD_BEGIN(7005),	 	// 서버에 메시지 파일 download 시작 요청
		_NET_MSG_FILE_DOWNLOADING_PENDING(7006), // 서버에 메시지 파일 download이 대기상태에 들어갔음을 알림
		_NET_MSG_FILE_DOWNLOADING(7007),  		// 서버에 메시지 파일 download중임을 알림
		_NET_MSG_FILE_DOWNLOAD_END(7008),		// 서버에 메시지 파일 download이 완료되었음을 알림
		_NET_MSG_EXIST_UPLOADFILE_INFO(7009),	// 서버에 업로드된 파일정보.
    	;
    	
    	/** 값 */
    	public final int code;
    	
    	/** 코드 검색을 위한 인덱스맵 */
    	private static final Map<Integer, FilePackets> codeMap = new HashMap<Integer, FilePackets>();
    	/**
    	 * This runs after every constant is built, so values() is complete. The constructor must
    	 * not touch codeMap, because it is still null at that point.
    	 */
    	static 
    	{
    		FilePackets[] allPackets = values();
    		for( FilePackets p : allPackets )
    		{
    			// Codes must stay unique, since a repeated code would replace the earlier constant
    			// in the map.
    			codeMap.put(p.code, p);
    		}
		}
    	
    	/**
    	 * Returns null for any code that no constant carries, so callers must handle unknown
    	 * commands.
    	 */
    	public static FilePackets getCode(int code)
    	{
    		return codeMap.get(code);
    	}
    	
    	/**
    	 * 생성자
    	 * @param code
    	 */
    	private FilePackets(int code)
    	{
    		this.code = code;
    	}
	}
    

}
