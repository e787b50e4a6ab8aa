/*
 * String constants naming the socket events exchanged with the chat server, grouped as auth, room,
 * talk, nickname, device, profile, member-info and mobile alarm events.
 */
package kr.pelvomex.k_messenger.socket.event;

public class EventString {
	
	/**
	 * auth is the request, and auth-fail and auth-success are its two outcomes; these three use
	 * hyphens while the other names are camelCase.
	 */
	public static final String EVENT_AUTH = "auth";
	public static final String EVENT_AUTH_FAIL = "auth-fail";
	public static final String EVENT_AUTH_SUCCESS = "auth-success";
	
	
	/**
	 * 사용자가 입장했을 때 발생하는 이벤트
	 */
	public static final String EVENT_ENTER_NOTIFY = "enterNotify";
	
	public static final String EVENT_ERROR_TALK = "error-talk";
	
	
	/**
	 * 방리스트 요청 이벤트
	 */
	public static final String EVENT_ROOM_LIST = "roomList";
	
	/**
	 * A separate event name from roomList, used for the individual room-list request.
	 */
	public static final String EVENT_ROOM_LIST_INDIVIDUAL = "roomListIndividual";
	
	public static final String EVENT_ROOM_INFO = "roomInfo";
	public static final String EVENT_ROOM_NOTI_STATE = "roomNotiState";
	public static final String EVENT_CREATE_ROOM = "createRoom";
	public static final String EVENT_ROOM_LEAVE = "roomLeave";
	public static final String EVENT_ROOM_INVITE = "roomInvite";
	
	public static final String EVENT_TALK_LOG = "talkLog";
	
	public static final String EVENT_TALK = "talk";
	public static final String EVENT_GROUP_MAP = "groupMap";
	public static final String EVENT_NICK_NAME_CHANGE = "nicknameChange";
	public static final String EVENT_GROUP_NICK_NAME = "groupNickName";
	
	public static final String EVENT_TALK_UPDATE_LAST_CHAT = "talkUpdateLastChat";
	
	public static final String EVENT_MOBILE_TOKEN_REGISTER = "mobileTokenRegister";
	
	public static final String EVENT_ERASER_ROOM_SYNC = "eraserRoomSync";
	
	/**
	 * Paired names for the last connected device: lastConnDeviceChange and the set-prefixed
	 * setLastConnDeviceChange.
	 */
	public static final String EVENT_LAST_CONN_DEVICE_CHANGE = "lastConnDeviceChange";
	
	public static final String EVENT_SET_LAST_CONN_DEVICE_CHANGE = "setLastConnDeviceChange";
	
	public static final String EVENT_REFRESH_PROFILE_IMAGE = "refreshProfileImage";
	public static final String EVENT_REFRESH_GROUP_MAP = "refreshGroupMap";
	
	/**
	 * Get and set pairs, following the same pattern as the mobile alarm setting events below.
	 */
	public static final String EVENT_GET_MEMBER_INFO = "getMemberInfo";
	public static final String EVENT_SET_MEMBER_INFO = "setMemberInfo";
	
	public static final String EVENT_SET_MOBILE_ALARM_SETTING = "setMobileAlarmSetting";
	public static final String EVENT_GET_MOBILE_ALARM_SETTING = "getMobileAlarmSetting";
}
