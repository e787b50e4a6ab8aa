/*
 * Stores the messenger's login, server and setting values in Android SharedPreferences through
 * pairs of static setters and getters. The base URL lives in the app's default preferences. Every
 * other value goes to a per-account file that getPref finds again on each call from the user_id
 * and enter_code entries of the default preferences. saveRealData copies raw default-preference
 * entries, kept under their own names, into that per-account file. Until saveRealData or the
 * single setters have written, the getters return only their fallback values.
 */
package kr.pelvomex.k_messenger.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import kr.pelvomex.k_messenger.application.GlobalApplication;

/**
 * Every member is static, so callers never create an instance; each call looks up its preference
 * file anew instead of keeping a handle.
 */
public class GlobalSharedPreference {
    private static final String TAG = "GlobalSharedPreference";

    static final String BASE_SHARED_PREFERENCE_NAME = "k_messenger";

    //common
    static final String DEVICE_TYPE = "Android";
    /**
     * Written as an int by setAppVersion but read back as text by getAppVersion.
     */
    static final String SETTING_VERSION = "version";
    static final String CHECK_PERMISSION = "check_permission";

    /**
     * The keys below name entries in the per-account file and differ from the default-preference
     * names that saveRealData reads; for example, the enterprise code is enterprise_code here but
     * enter_code in the default preferences.
     */
    static final String ENTERPRISE_CODE = "enterprise_code";
    static final String ENTERPRISE_NAME = "enterprise_name";
    static final String ENTERPRISE_ID = "enterprise_id";
    static final String GROUP_VERSION = "group_version";

    /**
     * Same text as the default-preference key that getPref reads, but this entry sits inside the
     * per-account file, so setUserId does not change which file getPref opens.
     */
    static final String USER_ID = "user_id";
    static final String PASSWORD = "password";
    static final String AUTO_LOGIN = "auto_login";
    static final String USER_KEY = "user_key";
    static final String USER_NAME = "user_name";
    static final String USER_NICK_NAME = "user_nick_name";
    static final String USER_MOBILE_NUM = "user_phone_num";
    static final String GCM_ID = "GcmId";
    /**
     * Private because only setBaseUrl and getBaseUrl use it, and both go to the default
     * preferences, so the base URL is shared by all accounts and can be read before any account
     * file can be found.
     */
    private static final String BASE_URL = "base_url";
    static final String CHECKED_VERSION_DATE = "checked_version_date";

    /**
     * Unread counters; their getters return 0 when nothing has been stored.
     */
    static final String NOTI_COUNT = "noti_count";
    static final String SERVICE_NOTI_COUNT = "service_noti_count";

    /**
     * Holds a timestamp string; when it is missing, its getter returns the Unix epoch in ISO-8601
     * form.
     */
    static final String LATEST_PROFILE_IMAGE_DATE = "latest_profile_image_date";
    static final String LATEST_SEARCHED_STRING = "latest_searched_string";

    static final String SOCKET_SESSION_ID  = "socket_session_id";

    // setting
    static final String SETTING_PUSH_CHAT = "push_chat";
    static final String SETTING_PUSH_NOTICE = "push_notice";
    static final String SETTING_ALARM_SOUND = "alarm_sound";
    static final String SETTING_ALARM_VIBRATION = "alarm_vibration";
    static final String SETTING_PREVIEW = "preview";
    static final String BETA_FEATURE = "beta_feature";

    //url
    static final String URL_CHAT_SERVER = "url_chat_server";
    /**
     * These server URLs stay empty strings until saveRealData or their own setters run, since
     * their getters fall back to an empty string.
     */
    static final String URL_WEB_SERVER = "url_web_server";
    static final String URL_GROUP_SERVER = "url_group_server";
    static final String URL_IMAGE_SERVER = "url_image_server";
    static final String URL_FILE_SERVER = "url_file_server";
    static final String URL_SERVICE_NOTI_SERVER = "url_service_noti_server";

    /**
     * Server policy values that saveRealData copies from default-preference entries with matching
     * or similar names.
     */
    static final String ENCRYPT_TYPE = "crypt_type";
    static final String MESSAGE_PERIOD = "messagePeriod";
    static final String CHAT_PERIOD = "chatPeriod";
    static final String FILE_PERIOD = "filePeriod";
    static final String TRANSFER_LIMIT = "transferLimit";
    static final String MSG_TRANSFER_LIMIT = "msgTransferLimit";
    static final String SECRET_CHAT = "secret_chat";
    static final String SERVER_NOTICE_CHECKED_DATE = "server_notice_checked_date";
    static final String EXIST_SERVER_NOTICE = "exist_server_notice";

    static final String FAVORITES = "favorites";
    static final String STICKER_VERSION = "sticker_version";

    /**
     * Long position keys; their getters return 0 until a value is stored, so a new account starts
     * counting from zero.
     */
    static final String MSG_LATEST_RECV_STATUS_KEY = "msg_latest_recv_status_key";
    static final String MSG_LATEST_READ_STATUS_KEY = "msg_latest_read_status_key";
    static final String MSG_LATEST_SCHEDULE_SEND_KEY = "msg_latest_shed_send_key";
    static final String MSG_LATEST_MSG_KEY = "latest_msg_key";

    static SharedPreferences preferences;
    // Per-account preference file, named by user id and enterprise code from the default preferences
    public static SharedPreferences getPref(Context context) {
        // The file name is the default user_id followed straight by enter_code, so user id kim and
        // code 0042 open the file kim0042. The file is opened through GlobalApplication.INSTANCE,
        // so the passed context is used only to reach the default preferences and must not be
        // null. The name is built again on every call, so changing either default entry sends all
        // later reads and writes to a different file.
        return GlobalApplication.INSTANCE.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "")
                + PreferenceManager.getDefaultSharedPreferences(context).getString("enter_code",""), Context.MODE_PRIVATE);
    }

    public static void setBaseUrl(Context context, String baseUrl) {
        // Null or empty input is replaced by the same default host that getBaseUrl returns, so
        // after this call the stored base URL is never empty.
        if(baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "http://gw.messenger.example";
        }
        // apply changes the in-memory value at once and writes it to disk later in the background,
        // so the caller is not blocked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(BASE_URL, baseUrl).apply();
    }

    public static void setCheckPermission(Context context, boolean check){
        // Each setter opens the current per-account file through getPref and stores one entry with
        // apply, so a getter called right after in the same process already sees the new value.
        // Passing null to a String setter removes the entry, after which its getter returns its
        // fallback.
        getPref(context).edit().putBoolean(CHECK_PERMISSION, check).apply();
    }
    public static void setEnterpriseCode(Context context, String enterCode) {
        getPref(context).edit().putString(ENTERPRISE_CODE, enterCode).apply();
    }
    public static void setEnterpriseId(Context context, int enterId) {
        getPref(context).edit().putInt(ENTERPRISE_ID, enterId).apply();
    }
    public static void setEnterpriseName(Context context, String enterName) {
        getPref(context).edit().putString(ENTERPRISE_NAME, enterName).apply();
    }
    public static void setUserNickName(Context context, String userNickName) {
        getPref(context).edit().putString(USER_NICK_NAME, userNickName).apply();
    }
    public static void setGroupVersion(Context context, int groupVersion) {
        getPref(context).edit().putInt(GROUP_VERSION, groupVersion).apply();
    }
    public static void setUserId(Context context, String userId) {
        getPref(context).edit().putString(USER_ID, userId).apply();
    }
    public static void setUserName(Context context, String userName) {
        getPref(context).edit().putString(USER_NAME, userName).apply();
    }
    public static void setUserKey(Context context, long userKey) {
        // The user key is stored as a long; getUserKey returns -1 when it was never written.
        getPref(context).edit().putLong(USER_KEY, userKey).apply();
    }
    public static void setPassword(Context context, String password) {
        getPref(context).edit().putString(PASSWORD, password).apply();
    }
    public static void setAutoLogin(Context context, boolean autoLogin) {
        getPref(context).edit().putBoolean(AUTO_LOGIN, autoLogin).apply();
    }
    public static void setAppVersion(Context context, int version) {
        getPref(context).edit().putInt(SETTING_VERSION, version).apply();
    }
    public static void setCheckedVersionDate(Context context, int day) {
        // The day value is stored as given, with no range check; getCheckedVersionDate returns -1
        // until one is written.
        getPref(context).edit().putInt(CHECKED_VERSION_DATE, day).apply();
    }
    public static void setPushChat(Context context, boolean pushChat) {
        getPref(context).edit().putBoolean(SETTING_PUSH_CHAT, pushChat).apply();
    }
    public static void setPushNotice(Context context, boolean pushNotice) {
        getPref(context).edit().putBoolean(SETTING_PUSH_NOTICE, pushNotice).apply();
    }
    public static void setAlarmSound(Context context, boolean alarmSound) {
        getPref(context).edit().putBoolean(SETTING_ALARM_SOUND, alarmSound).apply();
    }
    public static void setAlarmVibration(Context context, boolean alarmVibration) {
        getPref(context).edit().putBoolean(SETTING_ALARM_VIBRATION, alarmVibration).apply();
    }
    public static void setPreview(Context context, boolean preview) {
        getPref(context).edit().putBoolean(SETTING_PREVIEW, preview).apply();
    }
    public static void setLatestProfileImageDate(Context context, String latestProfileImageDate) {
        getPref(context).edit().putString(LATEST_PROFILE_IMAGE_DATE, latestProfileImageDate).apply();
    }
    public static void setLatestSearchedString(Context context, String latestSearchedString) {
        getPref(context).edit().putString(LATEST_SEARCHED_STRING, latestSearchedString).apply();
    }
    public static void setGcmID(Context context, String gcmID) {
        // Stores the push registration id for this account only, so switching accounts in the
        // default preferences hides it.
        getPref(context).edit().putString(GCM_ID, gcmID).apply();
    }
    public static void setNotiCount(Context context, int notiCount) {
        getPref(context).edit().putInt(NOTI_COUNT, notiCount).apply();
    }
    public static void setServiceNotiCount(Context context, int serviceNotiCount) {
        getPref(context).edit().putInt(SERVICE_NOTI_COUNT, serviceNotiCount).apply();
    }
    public static void setChatServerUrl(Context context, String chatServerUrl) {
        getPref(context).edit().putString(URL_CHAT_SERVER, chatServerUrl).apply();
    }
    public static void setWebServerUrl(Context context, String webServerUrl) {
        getPref(context).edit().putString(URL_WEB_SERVER, webServerUrl).apply();
    }
    public static void setGroupServerUrl(Context context, String groupServerUrl) {
        getPref(context).edit().putString(URL_GROUP_SERVER, groupServerUrl).apply();
    }
    public static void setImageServerUrl(Context context, String imageServerUrl) {
        getPref(context).edit().putString(URL_IMAGE_SERVER, imageServerUrl).apply();
    }
    public static void setFileServerUrl(Context context, String fileServerUrl) {
        getPref(context).edit().putString(URL_FILE_SERVER, fileServerUrl).apply();
    }
    public static void setServiceNotiServerUrl(Context context, String serviceNotiServerUrl) {
        getPref(context).edit().putString(URL_SERVICE_NOTI_SERVER, serviceNotiServerUrl).apply();
    }
    public static void setEncryptType(Context context, String encryptType) {
        getPref(context).edit().putString(ENCRYPT_TYPE, encryptType).apply();
    }
    public static void setMessagePeriod(Context context, int messagePeriod) {
        getPref(context).edit().putInt(MESSAGE_PERIOD, messagePeriod).apply();
    }
    public static void setChatPeriod(Context context, int chatPeriod) {
        getPref(context).edit().putInt(CHAT_PERIOD, chatPeriod).apply();
    }
    public static void setFilePeriod(Context context, int filePeriod) {
        getPref(context).edit().putInt(FILE_PERIOD, filePeriod).apply();
    }
    public static void setTransferLimit(Context context, int transferLimit) {
        getPref(context).edit().putInt(TRANSFER_LIMIT, transferLimit).apply();
    }
    public static void setMsgTransferLimit(Context context, int msgTransferLimit) {
        getPref(context).edit().putInt(MSG_TRANSFER_LIMIT, msgTransferLimit).apply();
    }
    public static void setSocketSessionId(Context context, String socketSessionId) {
        getPref(context).edit().putString(SOCKET_SESSION_ID, socketSessionId).apply();
    }
    public static void setSecretChat(Context context, boolean secretChat) {
        getPref(context).edit().putBoolean(SECRET_CHAT, secretChat).apply();
    }
    public static void setServerNoticeCheckedDate(Context context, String date) {
        getPref(context).edit().putString(SERVER_NOTICE_CHECKED_DATE, date).apply();
    }
    public static void setExistServerNotice(Context context, boolean exist) {
        getPref(context).edit().putBoolean(EXIST_SERVER_NOTICE, exist).apply();
    }
    public static void setFavorites(Context context, String val){
        getPref(context).edit().putString(FAVORITES, val).apply();
    }
    public static void setStickerVersion(Context context, String val) {
        getPref(context).edit().putString(STICKER_VERSION, val).apply();
    }
    /**
     * Stored under user_phone_num in the per-account file.
     */
    public static void setUserMobileNum(Context context, String userMobileNum) { getPref(context).edit().putString(USER_MOBILE_NUM, userMobileNum).apply(); }

    public static void setMsgLatestRecvStatusKey(Context context, long key) {
        getPref(context).edit().putLong(MSG_LATEST_RECV_STATUS_KEY, key).apply();
    }
    public static void setMsgLatestReadStatusKey(Context context, long key) {
        getPref(context).edit().putLong(MSG_LATEST_READ_STATUS_KEY, key).apply();
    }
    public static void setMsgLatestScheduleSendKey(Context context, long key) {
        getPref(context).edit().putLong(MSG_LATEST_SCHEDULE_SEND_KEY, key).apply();
    }
    public static void setMsgLatestMsgKey(Context context, long key) {
        getPref(context).edit().putLong(MSG_LATEST_MSG_KEY, key).apply();
    }

    public static String getBaseUrl(Context context) {
        // Unlike every other getter here, this one accepts a null context: it logs the problem and
        // returns the default host instead of throwing.
        if(context == null) {
            Log.e(TAG, "getBaseURl() : nullpointerException, contextt is null");
            return "http://gw.messenger.example";
        } else
            return PreferenceManager.getDefaultSharedPreferences(context).getString(BASE_URL, "http://gw.messenger.example");
    }

    public static boolean getCheckPermission(Context context){
        // The getters read the same per-account file as the setters; the second argument is what
        // they return when the key was never written or has been removed.
        return getPref(context).getBoolean(CHECK_PERMISSION, false);
    }
    public static String getEnterpriseCode(Context context) {
        return getPref(context).getString(ENTERPRISE_CODE, "");
    }
    public static int getEnterpriseId(Context context) {
        // -1 means no enterprise id has been stored; saveRealData also writes -1 when enter_id is
        // missing from the default preferences.
        return getPref(context).getInt(ENTERPRISE_ID, -1);
    }
    public static String getEnterpriseName(Context context) {
        return getPref(context).getString(ENTERPRISE_NAME, "");
    }
    public static String getUserNickName(Context context) {
        // Empty string until a nickname is set; saveRealData does not copy a nickname.
        return getPref(context).getString(USER_NICK_NAME, "");
    }
    public static int getGroupVersion(Context context) {
        return getPref(context).getInt(GROUP_VERSION, -1);
    }
    public static String getUserId(Context context) {
        return getPref(context).getString(USER_ID, "");
    }
    public static String getUserName(Context context) {
        return getPref(context).getString(USER_NAME, "");
    }
    public static long getUserKey(Context context) {
        // -1 means no user key has been stored.
        return getPref(context).getLong(USER_KEY, -1);
    }
    public static String getPassword(Context context) {
        return getPref(context).getString(PASSWORD, "");
    }
    public static boolean isAutoLogin(Context context) {
        // Auto login is off until setAutoLogin stores true for this account.
        return getPref(context).getBoolean(AUTO_LOGIN, false);
    }
    /**
     * Ignores the context and always returns the fixed device type, so it works before any account
     * data exists.
     */
    public static String getDeviceType(Context context) {
        return DEVICE_TYPE;
    }
    public static String getGcmId(Context context) {
        return getPref(context).getString(GCM_ID, "");
    }
    public static String getAppVersion(Context context) {
        // Reads the raw entry through getAll and turns it into text, so any stored type is
        // accepted; a stored int 42 becomes "42", and a missing entry gives an empty string.
        Object version = getPref(context).getAll().get(SETTING_VERSION);
        return version == null ? "" : String.valueOf(version);
    }
    public static int getCheckedVersionDate(Context context) {
        return getPref(context).getInt(CHECKED_VERSION_DATE, -1);
    }
    public static boolean getPushChat(Context context) {
        // Notification settings default to true, so a new account has them switched on until the
        // user turns them off.
        return getPref(context).getBoolean(SETTING_PUSH_CHAT, true);
    }
    public static boolean getPushNotice(Context context) {
        return getPref(context).getBoolean(SETTING_PUSH_NOTICE, true);
    }
    public static boolean getAlarmSound(Context context) {
        return getPref(context).getBoolean(SETTING_ALARM_SOUND, true);
    }
    public static boolean getAlarmVibration(Context context) {
        return getPref(context).getBoolean(SETTING_ALARM_VIBRATION, true);
    }
    public static boolean getPreview(Context context) {
        return getPref(context).getBoolean(SETTING_PREVIEW, true);
    }
    public static int getNotiCount(Context context) {
        return getPref(context).getInt(NOTI_COUNT, 0);
    }
    public static int getServiceNotiCount(Context context) {
        return getPref(context).getInt(SERVICE_NOTI_COUNT, 0);
    }
    public static String getChatServerUrl(Context context) {
        // Returns an empty string until saveRealData copies chat_server or setChatServerUrl runs.
        return getPref(context).getString(URL_CHAT_SERVER, "");
    }
    public static String getWebServerUrl(Context context) {
        return getPref(context).getString(URL_WEB_SERVER, "");
    }
    public static String getGroupServerUrl(Context context) {
        return getPref(context).getString(URL_GROUP_SERVER, "");
    }
    public static String getImageServerUrl(Context context) {
        return getPref(context).getString(URL_IMAGE_SERVER, "");
    }
    public static String getFileServerUrl(Context context) {
        return getPref(context).getString(URL_FILE_SERVER, "");
    }
    public static String getServiceNotiServerUrl(Context context) {
        return getPref(context).getString(URL_SERVICE_NOTI_SERVER, "");
    }
    public static String getEncryptType(Context context) {
        return getPref(context).getString(ENCRYPT_TYPE, "");
    }
    public static String getLatestProfileImageDate(Context context) {
        // An account that has never synced reports the Unix epoch, the earliest possible point, so
        // any real timestamp in the same format comes after it.
        return getPref(context).getString(LATEST_PROFILE_IMAGE_DATE, "1970-01-01T00:00:00.000Z");
    }
    public static String getLatestSearchedString(Context context) {
        return getPref(context).getString(LATEST_SEARCHED_STRING, "");
    }
    public static int getMessagePeriod(Context context) {
        return getPref(context).getInt(MESSAGE_PERIOD, 0);
    }
    public static int getChatPeriod(Context context) {
        return getPref(context).getInt(CHAT_PERIOD, 0);
    }
    public static int getFilePeriod(Context context) {
        return getPref(context).getInt(FILE_PERIOD, 0);
    }
    public static int getTransferLimit(Context context) {
        return getPref(context).getInt(TRANSFER_LIMIT, 0);
    }
    public static int getMsgTransferLimit(Context context) {
        // Returns 0 when unset, while saveRealData writes 2048 if the default preferences lack
        // msgTransferLimit, so the value seen depends on whether that copy has run.
        return getPref(context).getInt(MSG_TRANSFER_LIMIT, 0);
    }
    public static String getSocketSessionId(Context context) {
        return getPref(context).getString(SOCKET_SESSION_ID, "");
    }
    public static boolean isSecretChat(Context context) {
        // Secret chat is off until saveRealData or setSecretChat stores true.
        return getPref(context).getBoolean(SECRET_CHAT, false);
    }
    public static String getServerNoticeCheckedDate(Context context) {
        return getPref(context).getString(SERVER_NOTICE_CHECKED_DATE, "");
    }
    public static boolean getExistServerNotice(Context context) {
        // False until saveRealData copies existNotice or setExistServerNotice stores true.
        return getPref(context).getBoolean(EXIST_SERVER_NOTICE, false);
    }
    public static String getFavorites(Context context) {
        return getPref(context).getString(FAVORITES, "");
    }
    public static String getStickerVersion(Context context) {
        // When no version is stored, returns the text "0" rather than an empty string, so the
        // result is always numeric text.
        return getPref(context).getString(STICKER_VERSION, "0");
    }
    public static String getUserMobileNum(Context context) { return getPref(context).getString(USER_MOBILE_NUM, ""); }

    public static long getMsgLatestRecvStatusKey(Context context) {
        // Returns 0 until setMsgLatestRecvStatusKey stores a key; the other message keys below
        // follow the same rule.
        return getPref(context).getLong(MSG_LATEST_RECV_STATUS_KEY, 0);
    }
    public static long getMsgLatestReadStatusKey(Context context) {
        return getPref(context).getLong(MSG_LATEST_READ_STATUS_KEY, 0);
    }
    public static long getMsgLatestScheduleSendKey(Context context) {
        return getPref(context).getLong(MSG_LATEST_SCHEDULE_SEND_KEY, 0);
    }
    public static long getMsgLatestMsgKey(Context context) {
        return getPref(context).getLong(MSG_LATEST_MSG_KEY, 0);
    }

    // Copies the values kept in the default preferences into the per-account preferences
    public static void saveRealData(Context context) {
        // Each setter here finds its target through getPref, which reads user_id and enter_code
        // from the default preferences. This method never changes those two entries, so every
        // copied value lands in one per-account file.
        setEnterpriseCode(context, PreferenceManager.getDefaultSharedPreferences(context).getString("enter_code", ""));
        setEnterpriseName(context, PreferenceManager.getDefaultSharedPreferences(context).getString("enter_name", ""));
        setEnterpriseId(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("enter_id", -1));
        setGroupVersion(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("organ_ver", -1));
        // The user key is read with getInt and widened to long for setUserKey, so 1234 becomes
        // 1234L and a missing entry becomes -1L.
        setUserKey(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("user_key", -1));
        setUserId(context, PreferenceManager.getDefaultSharedPreferences(context).getString("user_id",""));
        setPassword(context, PreferenceManager.getDefaultSharedPreferences(context).getString("user_pw", ""));
        setWebServerUrl(context, PreferenceManager.getDefaultSharedPreferences(context).getString("web_server", ""));
        setChatServerUrl(context, PreferenceManager.getDefaultSharedPreferences(context).getString("chat_server", ""));
        setGroupServerUrl(context, PreferenceManager.getDefaultSharedPreferences(context).getString("group_server", ""));
        setImageServerUrl(context, PreferenceManager.getDefaultSharedPreferences(context).getString("image_server", ""));
        setFileServerUrl(context, PreferenceManager.getDefaultSharedPreferences(context).getString("file_server", ""));
        setServiceNotiServerUrl(context, PreferenceManager.getDefaultSharedPreferences(context).getString("service_noti_server",""));
        setEncryptType(context, PreferenceManager.getDefaultSharedPreferences(context).getString("crypt_type",""));
        setMessagePeriod(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("messagePeriod", 0));
        setChatPeriod(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("chatPeriod", 0));
        setFilePeriod(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("filePeriod", 0));
        setTransferLimit(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("transferLimit", 0));
        // The fallback of 2048 here differs from the getter's fallback of 0.
        setMsgTransferLimit(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("msgTransferLimit", 2048));
        // The default-preference name useSecretChat maps to secret_chat in the per-account file.
        setSecretChat(context, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useSecretChat", false));
        setExistServerNotice(context, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("existNotice", false));
    }

    public static void destroy() {
        preferences = null;
    }

    public static void setBetaFeature(Context context, boolean onOff) {
        // The beta feature is opt-in: isBetaFeatureOn returns false until this stores true for the
        // current account.
        getPref(context).edit().putBoolean(BETA_FEATURE, onOff).apply();

    }
    public static boolean isBetaFeatureOn(Context context) {
        return getPref(context).getBoolean(BETA_FEATURE, false);
    }
}
