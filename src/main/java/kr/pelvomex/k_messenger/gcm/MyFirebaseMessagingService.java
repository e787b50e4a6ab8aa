/*
 * Turns incoming push data into badge updates, notification text and on-screen alerts.
 * onMessageReceived reads alertType and badge from the data map and updates the badge. It then
 * builds a display line and a key for the message type. Chat and notice payloads are either JSON
 * holding loc_key and loc_args, which two switch steps map to localized strings, or plain text.
 * Non-chat types go straight to the notification manager, while chat messages get either a pop-up
 * plus a notification or a toast, depending on isShowPushDialog.
 */
package kr.pelvomex.k_messenger.gcm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.notification.CoolchatNotiManager;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "onNewToken");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Context context = getApplicationContext();
        // alertType must be a decimal integer string; it selects the branch of the switch below.
        int type = Integer.valueOf(remoteMessage.getData().get("alertType"));
        String line = "";
        // These defaults stay for any type that sets no text or key, so a service notice reaches
        // notifyTalkEvent with an empty line and key 0.
        int key = 0;

        int notiCount = Integer.valueOf(remoteMessage.getData().get("badge"));
        CoolchatNotiManager.getInstance().updateBadge(context, notiCount, false);

        switch (type) {
            case CoolchatIntent.EXTRA_ALERT_TYPE_CHAT: // 채팅
                key = Integer.valueOf(remoteMessage.getData().get("room"));
                String chatMsg = remoteMessage.getData().get("message");
                ChatPushMsg chatPushMsg;
                try {
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass carries the target type to Gson. A null or
                    // empty payload gives null, and plain non-JSON text raises
                    // JsonSyntaxException, caught below.
                    chatPushMsg = gson.fromJson(chatMsg, new TypeToken<ChatPushMsg>() {
                    }.getType());
                    if (chatPushMsg == null) {
                        line = remoteMessage.getData().get("message");
                        // This break leaves the outer chat case at once, keeping the raw message
                        // as the line and skipping the loc_key mapping.
                        break;
                    }

                    // 0: image, 1: movie, 2: file, 3: sticker, 4: talk preview off, 5: file preview off, 6: notice preview off
                    int local = -1;
                    // An unrecognised loc_key leaves local at -1, so no case of the next switch
                    // matches and line stays empty. An object with no loc_key makes this string
                    // switch throw, and the generic catch then sets an empty line.
                    switch (chatPushMsg.getLoc_key()) {
                        case "NOTI_PREV_OFF_TALK":
                            local = 4;
                            break;
                        case "NOTI_PREV_OFF_FILE":
                            local = 5;
                            break;
                        case "NOTI_PREV_OFF_NOTICE":
                            local = 6;
                            break;
                        case "NOTI_IMAGE":
                            local = 0;
                            break;
                        case "NOTI_MOVIE":
                            local = 1;
                            break;
                        case "NOTI_FILE":
                            local = 2;
                            break;
                        case "NOTI_STICKER":
                            local = 3;
                            break;
                    }

                    // For example, {"loc_key":"NOTI_IMAGE","loc_args":["name"]} maps to 0, and
                    // line becomes push_msg_file_type_image formatted with "name".
                    // NOTI_PREV_OFF_TALK maps to 4 and uses a fixed string without arguments.
                    switch (local) {
                        case 4:
                            line = GlobalApplication.INSTANCE.getString(R.string.push_chat_msg_defalut);
                            break;
                        case 5:
                            line = GlobalApplication.INSTANCE.getString(R.string.push_file_msg_defalut);
                            break;
                        case 6:
                            line = GlobalApplication.INSTANCE.getString(R.string.push_noti_msg_defalut);
                            break;
                        case 0:
                            line = String.format(GlobalApplication.INSTANCE.getString(R.string.push_msg_file_type_image), chatPushMsg.getLoc_args().get(0));
                            break;
                        case 1:
                            line = String.format(GlobalApplication.INSTANCE.getString(R.string.push_msg_file_type_movie), chatPushMsg.getLoc_args().get(0));
                            break;
                        case 2:
                            line = String.format(GlobalApplication.INSTANCE.getString(R.string.push_msg_file_type_file), chatPushMsg.getLoc_args().get(0));
                            break;
                        case 3:
                            line = GlobalApplication.INSTANCE.getString(R.string.push_msg_file_type_sticker, chatPushMsg.getLoc_args().get(0));
                            break;
                    }
                } catch (JsonSyntaxException e) { // json parse exception발생하면 서버의 plain text 메시지를 가져온다.
                    line = remoteMessage.getData().get("message");
                } catch (Exception e) {
                    e.printStackTrace();
                    line = "";
                }
                break;

            case CoolchatIntent.EXTRA_ALERT_TYPE_NOTICE: // 공지
                key = Integer.valueOf(remoteMessage.getData().get("noti"));
                line = remoteMessage.getData().get("message");
                Gson gson = new Gson();
                ChatPushMsg notiPushMsg = null;
                try {
                    notiPushMsg = gson.fromJson(line, new TypeToken<ChatPushMsg>() {
                    }.getType());
                } catch (JsonSyntaxException e) { // plain text message: line keeps the raw text.
                }
                // 0: notice, 1: notice preview off
                int localType = -1;
                // The empty-string fallback keeps a failed parse or an absent loc_key out of the
                // matches, so line keeps the raw message text.
                switch (notiPushMsg == null || notiPushMsg.getLoc_key() == null ? "" : notiPushMsg.getLoc_key()) {
                    case "NOTI_NOTICE":
                        localType = 0;
                        break;
                    case "NOTI_PREV_OFF_NOTICE":
                        localType = 1;
                        break;
                }

                switch (localType) {
                    case 0:
                        line = GlobalApplication.INSTANCE.getString(R.string.notice_prefix, notiPushMsg.getLoc_args().get(0));
                        break;
                    case 1:
                        line = GlobalApplication.INSTANCE.getString(R.string.push_noti_msg_defalut);
                        break;
                }
                // Each notice push raises the stored notice count by one, read then written back.
                GlobalSharedPreference.setNotiCount(context, GlobalSharedPreference.getNotiCount(context) + 1);
                break;
            case CoolchatIntent.EXTRA_ALERT_TYPE_SERVICE_NOTICE: // 서비스 알림
                // Service notices only raise their own stored counter; they set neither text nor
                // key.
                GlobalSharedPreference.setServiceNotiCount(context, GlobalSharedPreference.getServiceNotiCount(context) + 1);
                break;
            case CoolchatIntent.EXTRA_ALERT_TYPE_MESSAGE:
                key = Integer.valueOf(remoteMessage.getData().get("msgKey"));
                line = remoteMessage.getData().get("message");
                break;
        }
        if (type != CoolchatIntent.EXTRA_ALERT_TYPE_CHAT) {
            CoolchatNotiManager.getInstance().notifyTalkEvent(context, line, key, type);
        } else if (isShowPushDialog()) {
            // Screen off, or the pop-up already up: the chat shows in the lock-screen pop-up too.
            DialogManager.showPushDialog(context, line, key, type);
            CoolchatNotiManager.getInstance().notifyTalkEvent(context, line, key, type);
        } else {
            // Screen on: the chat toast, which also posts the notification.
            DialogManager.showChatToast(context, line, key, type);
        }
    }

    /**
     * Gson fills these fields by name from the JSON keys loc_key and loc_args.
     */
    public static class ChatPushMsg {

        private String loc_key;
        private List<String> loc_args;

        public ChatPushMsg(String loc_key, List<String> loc_args) {
            this.loc_key = loc_key;
            this.loc_args = loc_args;
        }

        public String getLoc_key() {
            return loc_key;
        }

        public List<String> getLoc_args() {
            return loc_args;
        }
    }

    /**
     * Returns true when the screen is off or when the top activity of the most recent task is the
     * chat pop-up. Any exception, including an empty task list, returns false, so the chat falls
     * back to the toast.
     */
    private boolean isShowPushDialog() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) returns at most one task, and the class name is compared as an
            // exact string.
            String currentActivityName = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
            return !pm.isScreenOn() || currentActivityName.equals("kr.pelvomex.k_messenger.ui.widget.dialog.ChatPushDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
