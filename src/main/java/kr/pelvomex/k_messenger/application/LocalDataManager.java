/*
 * Keeps session data for the whole process in static fields: login credentials, per-room
 * encryption keys, the socket session and server details, a reconnect count, a third-party flag
 * and the presence list from the group map. Callers write through the setters and read back from
 * anywhere, and no method synchronizes. Unset values read as null, 0 or false, except serverNum,
 * which starts at -1, and the presence list, which starts empty.
 */
package kr.pelvomex.k_messenger.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.pelvomex.k_messenger.data.SecretKeyData;
import kr.pelvomex.k_messenger.model.request.Auth;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

public class LocalDataManager {

	// 인증 데이터
	private static Auth authData;

	// 메시지 암호화, 복호화를 위한 키
	private static HashMap<String, SecretKeyData> secretKeyDataHashMap;

	//소켓 세션 ID 저장
	private static String memSocketSessionId;

	private static String address;

	//서버 번호, 초기 값 -1
	private static int serverNum = -1;

	//그룹 맵 Presence 정보 저장하기 위한 배열
	private static List<Presence> presenceList = new ArrayList<>();;

	//재연결 시도 횟수
	private static int tryReconnCnt;

	//chatServerIp
	private static String chatServerIp;

	//chatServerPort
	private static int chatServerPort;

	//Third Party App을 이용한 접근
	private static boolean thirdParty = false;


	/** Setter */

	public static void setAuthData(String companyId
			, String id
			, String pwd
			, String fcmToken
			, String appVersion) {
		// Each call replaces the previous Auth with a new one; getAuthData returns null until the
		// first call.
		LocalDataManager.authData = new Auth(companyId, id, pwd, fcmToken, appVersion);
	}

	/** Getter */
	public static Auth getAuthData() {
		return authData;
	}

	public static void putSecretKeyData(String roomId, SecretKeyData secretKeyData) {
		// Storing a key again for the same roomId overwrites the first; getSecretKeyData returns
		// null for a room never stored.
		getSecretKeyDataHashMap().put(roomId, secretKeyData);
	}

	/** Getter */
	public static SecretKeyData getSecretKeyData(String roomId) {
		return getSecretKeyDataHashMap().get(roomId);
	}

	private static HashMap<String, SecretKeyData> getSecretKeyDataHashMap() {
		// The map is created on first use, so put and get both work without separate
		// initialization.
		if(secretKeyDataHashMap == null) secretKeyDataHashMap = new HashMap<>();
		return secretKeyDataHashMap;
	}

	public static String getMemSocketSessionId() {
		return memSocketSessionId;
	}

	public static void setMemSocketSessionId(String memSocketSessionId) {
		LocalDataManager.memSocketSessionId = memSocketSessionId;
	}

	public static String getAddress() {
		return address;
	}

	public static void setAddress(String address) {
		LocalDataManager.address = address;
	}

	public static int getServerNum() {
		return serverNum;
	}

	public static void setServerNum(int serverNum) { LocalDataManager.serverNum = serverNum;
	}

	public static void setPresence(long userKey, int presence) {
		// Every entry whose key matches is updated, duplicates included; an unknown userKey leaves
		// the list unchanged and adds no entry.
		for(int i=0; i<presenceList.size(); i++) {
			Presence pre = presenceList.get(i);
			if(pre.getKey() == userKey) {
				pre.setS(presence);
			}
		}
	}

	public static int getMyPresence() {
		// Returns 0 when the list has no entry for the current user, and the last match wins if
		// there are several. The user key is read through GlobalApplication.INSTANCE on each pass,
		// so the application has to be created first.
		int myPresence = 0;
		for(int i=0; i<presenceList.size(); i++) {
			Presence pre = presenceList.get(i);
			if(pre.getKey() == GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE)) {
				myPresence = pre.getS();
			}
		}

		return myPresence;
	}

	public static List<Presence> getPresenceList() {
		// Returns the stored list itself, so a caller's changes alter the shared presence data.
		return presenceList;
	}

	public static void setPresenceList(List<Presence> presence) {
		// Stores the given reference without copying it. It must not be null, because setPresence
		// and getMyPresence call size() on it.
		LocalDataManager.presenceList = presence;
	}

	public static void setChatServerIp(String chatServerIp) {
		LocalDataManager.chatServerIp = chatServerIp;
	}

	public static String getChatServerIp() {
		return chatServerIp;
	}

	public static void setChatServerPort(int chatServerPort) {
		LocalDataManager.chatServerPort = chatServerPort;
	}

	public static int getChatServerPort() {
		return chatServerPort;
	}

	public static void setTryReconnCnt(int tryReconnCnt) {
		LocalDataManager.tryReconnCnt = tryReconnCnt;
	}

	public static int getTryReconnCnt() {
		return tryReconnCnt;
	}

	public static boolean isThirdParty() {
		return thirdParty;
	}

	public static void setThirdParty(boolean thirdParty) {
		LocalDataManager.thirdParty = thirdParty;
	}
}
