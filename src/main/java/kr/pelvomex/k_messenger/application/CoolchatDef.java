/*
 * Collects shared constants in one class: request paths and base URLs, numeric result codes from
 * the servers and from file transfer, Activity request codes, handler message codes, size and
 * count limits, ports and a file category enum. Nothing here runs; other classes compare incoming
 * codes against these values or build requests from them.
 */
package kr.pelvomex.k_messenger.application;

public class CoolchatDef {
    /**
     * Each path starts with a slash and carries no host, so a base address has to be put in front
     * of it before use.
     */
    public static final String URL_GET_SERVER = "/app/server";
    public static final String URL_GET_NICKNAME_AND_FAVORITES = "/groupinfo";
    public static final String URL_GRUOP_MAP = "/groupmap";
    public static final String URL_CHECK_CLIENT_VERSION = "/app/update";
    public static final String URL_SERVER_NOTICE = "/app/notice";
    public static final String URL_STICKER_FIND = "/stickerfind";
    public static final String URL_FEEDBACK = "/api/qna";

    /**
     * Unlike the sticker base below, this base uses plain http.
     */
    public static final String URL_MAIN_SERVER = "http://main.example";
    public static final String URL_STICKER_SERVER = "https://sticker.example";


    /* 공지사항 */
    public static final String URL_NOTICE = "/manage/notice/mobileList";
    public static final String URL_SERVICE_NOTICE = "/manage/notice/mobileServiceList";

    /**
     * Server result codes, where 0 means no error; ERR_PARAM (101) is declared further down and
     * fits between ERR_DB and ERR_REDIS.
     */
    public static final int NO_ERROR = 0;
    public static final int ERR_SERVER_TYPE = 5;
    public static final int NO_ROOM = 6;

    public static final int ERR_DB = 100;
    public static final int ERR_REDIS = 102;
    public static final int ERR_BUF = 103;
    public static final int ERR_SYSTEM = 300;

    /**
     * Byte limits are multiplied in int arithmetic and then widened to long: 200*1024*1024 =
     * 209,715,200 bytes. A first factor of 2048 or more would overflow int before the widening.
     * These fields are not final, so code can change them at runtime.
     */
    public static long WIFI_DATA_MAX_SIZE = 200     * 1024 * 1024;
    /**
     * 20*1024*1024 = 20,971,520 bytes, a tenth of the Wi-Fi limit.
     */
    public static long MOBILE_DATA_MAX_SIZE = 20    * 1024 * 1024;
    /**
     * 10*1024*1024 = 10,485,760 bytes.
     */
    public static long IMAGE_MAX_SIZE = 10 * 1024 * 1024;

    /**
     * File-transfer error codes cover every value from 500 to 510 exactly once, though they are
     * not declared in numeric order.
     */
    public static final int FILE_OPEN_ERR = 500;
    public static final int RUNTIME_ERR = 501;
    public static final int FILE_OPEN_TYPE_ERR = 503;
    public static final int FILE_WRITE_ERR = 504;
    public static final int FILE_READ_ERR = 507;
    public static final int DISK_SAPCE_ERR = 508;
    public static final int FILE_SIZE_ERR = 502;
    public static final int FILE_SESSION_UNLIKE = 505;
    public static final int FILE_NOT_COMPLETE_UPLOAD = 506;
    public static final int FILE_DB_NOT_FOUND = 509;
    public static final int FILE_TYPE_ERR = 510;

    // 그룹맵 받으면 넥스트 액션을 실행시킬 핸들러 메시지
    public static final int HD_GROUP_MAP_FINISH = 1000;
    /**
     * Handler message codes; CoolchatIntent declares HD_ constants with the same 1000, 2000 and
     * 3000 values.
     */
    public static final int HD_NICK_NAME_FINISH = 2000;

    /**
     * Activity request codes 1001 to 1006, so a returned result can be routed by its code alone.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 1001;
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 1002;
    public static final int REQUEST_CODE_CONFIRM_IMAGE = 1003;
    public static final int REQUEST_CODE_PICK_FILE = 1004;
    public static final int REQUEST_CODE_CAPTURE_VIDEO = 1005;
    public static final int REQUEST_CODE_PICK_VIDEO = 1006;


    public static final int TYPE_TAKE_PIC_PROFILE = 0;
    public static final int TYPE_TAKE_PIC_SEND = 1;

    public static final int CHECK_SERVICE = 201;

    //그룹 맵 업데이트 메시지 처리시 에러 처리
    public static final int HD_ERROR = 3000;

    /**
     * More server result codes. They fill 1–4, 7–9 and 11–18 around 0, 5, 6 and 10, which are
     * declared elsewhere in this class, so no value repeats another.
     */
    public static final int NO_ENTERPRISE = 1;
    public static final int NO_MEMBER = 2;
    public static final int PWD_MISMATCH = 3;
    public static final int UNAUTH = 4;
    public static final int ERR_INVITE = 7;
    public static final int KEY_MISMATCH = 8;
    public static final int NOT_IN_MEMBER = 9;
    public static final int NOT_ISGROUP_ROOM = 11;
    public static final int ALREADY_VALUE = 12;
    public static final int DUPLICATE_ID = 13;

    public static final int REQUEST_TALKLOG_LIMIT = 20;

    /**
     * At 100000 this code lies outside every other code range in the class, so it cannot be
     * mistaken for a server reply code.
     */
    public static final int FAIL_GET_SERVER_INFO = 100000;
    public static final int NO_DATA = 10;
    /**
     * Thumbnail sizes are bounded by 44 below and 256 above, so MIN has to stay smaller than MAX.
     */
    public static final int MIN_THUMBNAIL_SIZE = 44;
    public static final int MAX_THUMBNAIL_SIZE = 256;
    public static final int MAXIMUM_SELECT_COUNT = 10;
    public static final int BOOKMARK_COUNT_LIMIT = 5;
    public static final int ERR_PARAM = 101;

    public static final int ERR_PW_DIGIT = 14;
    public static final int NOT_FOUND_SCHOOL = 15;
    public static final int NOT_VALID_MEMBER = 16;
    public static final int NOT_AGREE = 17;
    public static final int NOT_ACCOUNT_LINK = 18;

    public static final int STOP_SERVICE = 200;

    public static final int SERVICE_EXPIRATION = 600;

    public static final int SERVER_MAINTENANCE = 601;
    public static final int NOT_ENOUGH_APP_VERSION = 602;
    public enum FILE_TYPE {
        DOCUMENT,
        IMAGE,
        SOUND,
        VIDEO,
        ZIP,
        ETC
    }

    public static final String PATH_COOLCHAT = "/K-Messenger";

    public static final int CHAT_SERVER_PORT = 30030;

    /**
     * Must match the port written into ConnConfig.FILE_SERVER (44000); changing one without the
     * other splits the two settings.
     */
    public static final int FILE_SERVER_PORT = 44000;

    /**
     * Length caps: 200 for a digest and 10000 for a talk message.
     */
    public static final int DIGEST_MAX_LENGTH = 200;

    public static final int TALK_MSG_MAX_LENGTH = 10000;

}
