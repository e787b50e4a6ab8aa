/*
 * Defines the action names and extra keys that senders put on Intents and receivers read back,
 * together with integer request codes, handler message codes, alert types, notification IDs and
 * web view types. Sender and receiver have to use the same constant for a value to arrive. Any
 * mismatch leaves the extra missing or the action unmatched.
 */
package kr.pelvomex.k_messenger.application;

public class CoolchatIntent {

    /*
     *  ACTION 지정
     */
    // 채팅
    public static final String CHAT_PUSH_SERVICE = "coolchat.pushMessage";
    public static final String CHAT_PUSH_DIALOG = "coolchat.pushDialog";

    // 파일 전송
    public static final String ACTION_FILE_UPLOAD_PROGRESS = "kr.pelvomex.k_messenger.onUploadProgress";
    public static final String ACTION_FILE_DOWNLOAD_PROGRESS = "kr.pelvomex.k_messenger.onDownloadProgress";
    public static final String ACTION_FILE_UPLOAD_FINISHED = "kr.pelvomex.k_messenger.onUploadFinish";
    public static final String ACTION_FILE_DOWNLOAD_FINISHED = "kr.pelvomex.k_messenger.onDownloadFinish";
    public static final String ACTION_FILE_UPLOAD_CANCELED = "kr.pelvomex.k_messenger.onUploadCanceled";
    public static final String ACTION_FILE_DOWNLOAD_CANCELED = "kr.pelvomex.k_messenger.onDownloadCanceled";
    public static final String ACTION_FILE_TRANSFER_ERROR = "kr.pelvomex.k_messenger.onError";

    /**
     * Finish, cancel and error actions for downloads tied to a message, kept apart from the plain
     * download actions above.
     */
    public static final String ACTION_FILE_DOWNLOAD_FOR_MSG_FINISHED = "kr.pelvomex.k_messenger.onDownloadForMsgFinish";
    public static final String ACTION_FILE_DOWNLOAD_FOR_MSG_CANCELED = "kr.pelvomex.k_messenger.onDownloadForMsgCanceled";
    public static final String ACTION_FILE_DOWNLOAD_FOR_MSG_ERROR = "kr.pelvomex.k_messenger.onDownloadForMsgError";

    /*
     * EXTRA STRING 값 지정
     */
    // 조직도 및 즐겨찾기 업데이트
    public static final int HD_GROUP_MAP_FINISH = 1000;
    public static final int HD_NICK_NAME_FINISH = 2000;
    public static final int HD_ERROR = 3000;
    public static final String EXTRA_EXCEPT_ME = "exceptMe";


    //채팅
    public static final String EXTRA_PUSH_TYPE_NOTICE = "NOTI_NOTICE";          // 일반 푸시 알림 (공지 알림)
    public static final String EXTRA_PUSH_TYPE_PREV_OFF_NOTICE = "NOTI_PREV_OFF_NOTICE";        // 미리보기 없는 공지 알림
    public static final String EXTRA_PUSH_TYPE_FILE = "NOTI_FILE";              // 파일 메시지
    public static final String EXTRA_PUSH_TYPE_IMAGE = "NOTI_IMAGE";            // 이미지 메시지
    public static final String EXTRA_PUSH_TYPE_MOVIE = "NOTI_MOVIE";            // 무비 메시지
    public static final String EXTRA_PUSH_TYPE_PREV_OFF_TALK = "NOTI_PREV_OFF_TALK";        // 미리보기 없는 메시지 알림
    public static final String EXTRA_PUSH_TYPE_PREV_OFF_FILE = "NOTI_PREV_OFF_FILE";        // 미리보기 없는 파일 알림
    public static final String EXTRA_PUSH_TYPE_STICKER = "NOTI_STICKER";

    /**
     * Extra keys are case-sensitive, so "Id" and "id" would be two different extras.
     */
    public static final String EXTRA_PUSH_ALERT_TYPE = "alertType";
    public static final String EXTRA_PUSH_NOTICE_ID = "noti";
    public static final String EXTRA_PUSH_MESSAGE_ID = "msgKey";
    public static final String EXTRA_PUSH_ROOM_ID = "room";
    public static final String EXTRA_PUSH_ID = "Id";
    public static final String EXTRA_PUSH_MESSAGE = "message";
    public static final String EXTRA_PUSH_BADGE_COUNT = "badge";

    public static final String EXTRA_MSG_TARGET_TYPE = "msgTarType";
    public static final String EXTRA_MIN_CHAT_ID = "minChatId";

    public static final String EXTRA_CHAT_ROOM_TYPE = "room_type";
    public static final String EXTRA_CHAT_MEMBERS = "members";
    public static final String EXTRA_CHAT_IN_MEMBERS = "inMembers";
    public static final String EXTRA_CHAT_ID = "chatId";

    // 파일 전송
    public static final String EXTRA_DOWNLOADED_FILE_PATH = "filePath";
    /**
     * Shares the key "percentage" with EXTRA_DOWNLOAD_PROGRESS, so both constants read and write
     * the same extra.
     */
    public static final String EXTRA_FILE_PROGRESS = "percentage";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "percentage";
    public static final String EXTRA_DOWNLOAD_PROGRESS_TYPE = "progressType";
    public static final String EXTRA_FILE_SERVER_ADDRESS = "serverAddress";
    public static final String EXTRA_FILE_SESSION_ID = "fileSessionId";
    public static final String EXTRA_FILE_WORKER_TYPE = "workerType";
    public static final String EXTRA_MEMBER_COUNT = "memberCount";


    public static final String EXTRA_ROOM_ID = "roomId";

    public static final String EXTRA_EXIT_ROOM = "exitRoom";



    // 선택 멤버 뷰 영역 Enum 값
    public static final String EXTRA_SELECT_MEMBERS_VIEW_TYPE = "selViewType";
    public static final String EXTRA_SELECTED_MEMBERS = "selectedMems";

    public static final String EXTRA_FRAGMENT_TYPE = "fragmentViewType";

    /**
     * Request codes go up in steps of 1000 from 1000 to 8000 and do not collide with CoolchatDef's
     * 1001–1006. They also stay below 65536, the range Android accepts for request codes started
     * from fragments.
     */
    public static final int REQUEST_CODE_SELECT_MEMEBER = 1000;
    public static final int REQUEST_CODE_CREATE_ROOM = 2000;
    public static final int REQUEST_CODE_EDIT_MY_INFO = 3000;
    public static final int REQUEST_CODE_SETTING = 4000;
    public static final int REQUEST_CODE_START_MAIN = 5000;
    public static final int REQUEST_CODE_CHAT_ROOM_SETTING = 6000;
    public static final int REQUEST_CODE_EDIT_ROOM_NAME = 7000;
    public static final int REQUEST_CODE_LINK_ACCOUNT = 8000;


    // 알림 타입
    public static final int EXTRA_ALERT_TYPE_CHAT = 1;
    public static final int EXTRA_ALERT_TYPE_NOTICE = 2;
    public static final int EXTRA_ALERT_TYPE_SERVICE_NOTICE = 3;
    public static final int EXTRA_ALERT_TYPE_MESSAGE = 4;

    // 노티 ID
    public static final int COOLCHAT_NOTIFICATION_ID = 513655;
    public static final int COOLCHAT_NOTIFICATION_APP_UPDATE = 314124;

    // 노티 웹뷰 타입
    public static final int WEBVIEW_TYPE_NOTICE = 1000;
    public static final int WEBVIEW_TYPE_SERVICE_NOTICE= 2000;
}
