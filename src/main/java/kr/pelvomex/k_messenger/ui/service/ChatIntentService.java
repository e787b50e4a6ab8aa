/*
 * Defines the action strings for chat, room, member, device and alarm-setting events, each
 * prefixed with the app package. As an IntentService it handles incoming intents on a worker
 * thread, one at a time. Intents that are null or carry no action are dropped.
 */
package kr.pelvomex.k_messenger.ui.service;

import android.app.IntentService;
import android.content.Intent;

public class ChatIntentService extends IntentService {


    /**
     * Each action string is the package name, a dot and the constant's own name. Matching is
     * therefore by exact string.
     */
    public static final String ACTION_AUTH_SUCCESS = "kr.pelvomex.k_messenger.ACTION_AUTH_SUCCESS";
    public static final String ACTION_AUTH_FAIL = "kr.pelvomex.k_messenger.ACTION_AUTH_FAIL";

    public static final String ACTION_ROOM_LIST = "kr.pelvomex.k_messenger.ACTION_ROOM_LIST";
    public static final String ACTION_ROOM_LIST_INDIVIDUAL = "kr.pelvomex.k_messenger.ACTION_ROOM_LIST_INDIVIDUAL";
    public static final String ACTION_ROOM_INFO = "kr.pelvomex.k_messenger.ACTION_ROOM_INFO";
    public static final String ACTION_ROOM_INVITE = "kr.pelvomex.k_messenger.ACTION_ROOM_INVITE";
    public static final String ACTION_ROOM_LEAVE = "kr.pelvomex.k_messenger.ACTION_ROOM_LEAVE";
    public static final String ACTION_ROOM_NOTI_STATE = "kr.pelvomex.k_messenger.ACTION_ROOM_NOTI_STATE";
    public static final String ACTION_CREATE_ROOM = "kr.pelvomex.k_messenger.ACTION_CREATE_ROOM";

    public static final String ACTION_TALK = "kr.pelvomex.k_messenger.ACTION_TALK";
    public static final String ACTION_TALK_LOG = "kr.pelvomex.k_messenger.ACTION_TALK_LOG";
    public static final String ACTION_TALK_UPDATE_LAST_CHAT = "kr.pelvomex.k_messenger.ACTION_TALK_UPDATE_LAST_CHAT";

    public static final String ACTION_ENTER_NOTIFY = "kr.pelvomex.k_messenger.ACTION_ENTER_NOTIFY";

    public static final String ACTION_REFRESH_PROFILE_IMAGE = "kr.pelvomex.k_messenger.ACTION_REFRESH_PROFILE_IMAGE";

    public static final String ACTION_REFRESH_GROUP_MAP = "kr.pelvomex.k_messenger.ACTION_REFRESH_GROUP_MAP";
    public static final String ACTION_GET_MEMBER_INFO = "kr.pelvomex.k_messenger.ACTION_GET_MEMBER_INFO";
    public static final String ACTION_SET_MEMBER_INFO = "kr.pelvomex.k_messenger.ACTION_SET_MEMBER_INFO"; // 팀원 프로필 수정시
    public static final String ACTION_NICK_NAME_CHANGE = "kr.pelvomex.k_messenger.ACTION_NICK_NAME_CHANGE"; // 팀원 별명 수정시

    public static final String ACTION_MOBILE_TOKEN_REGISTER = "kr.pelvomex.k_messenger.ACTION_MOBILE_TOKEN_REGISTER";

    public static final String ACTION_GET_LAST_CONN_DEVICE_CHANGE = "kr.pelvomex.k_messenger.ACTION_GET_LAST_CONN_DEVICE_CHANGE";
    public static final String ACTION_SET_LAST_CONN_DEVICE_CHANGE = "kr.pelvomex.k_messenger.ACTION_SET_LAST_CONN_DEVICE_CHANGE";

    public static final String ACTION_GET_MOBILE_ALARM_SETTING = "kr.pelvomex.k_messenger.ACTION_GET_MOBILE_ALARM_SETTING";
    public static final String ACTION_SET_MOBILE_ALARM_SETTING = "kr.pelvomex.k_messenger.ACTION_SET_MOBILE_ALARM_SETTING";

    public static final String ACTION_ERASER_ROOM_SYNC = "kr.pelvomex.k_messenger.ACTION_ERASER_ROOM_SYNC";

    public ChatIntentService() {
        // The class's simple name becomes the name of the worker thread.
        super(ChatIntentService.class.getSimpleName());
    }

    public ChatIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The intent may be null when the service is restarted after its process ended.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // With no action there is nothing to match against the constants above.
        if (action == null) {
            return;
        }



    }


}
