package kr.pelvomex.k_messenger.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/**
 * Posts and cancels the app's notifications. Chat, notice, service and message notifications are
 * posted under CoolchatIntent.COOLCHAT_NOTIFICATION_ID with a tag per kind (per room for chats), so
 * each can be cancelled alone; a tap opens MainActivity with the extras "alertType" and "Id" that
 * its pages read. File download notifications use the file name's hashCode as id, which is how
 * FileDService cancels them.
 */
public class CoolchatNotiManager {

    private static final String TAG_CHAT = "chat_";
    private static final String TAG_NOTICE = "notice";
    private static final String TAG_SERVICE_NOTICE = "service_notice";
    private static final String TAG_MESSAGE = "message";
    /**
     * Named, not referenced as a class, so that GlobalApplication (which uses this manager) does
     * not depend on every screen when it is compiled.
     */
    private static final String MAIN_ACTIVITY = "kr.pelvomex.k_messenger.activity.MainActivity";

    private static CoolchatNotiManager instance;

    public static synchronized CoolchatNotiManager getInstance() {
        if (instance == null) {
            instance = new CoolchatNotiManager();
        }
        return instance;
    }

    private CoolchatNotiManager() {
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * From API 26 on, sound and vibration belong to the channel, so there is one channel per
     * combination of the two settings; the silent one also carries the download and update
     * notifications.
     */
    private static String getChannelId(Context context, boolean sound, boolean vibration) {
        String channelId = "coolchat" + (sound ? "_sound" : "") + (vibration ? "_vibration" : "");

        if (Build.VERSION.SDK_INT >= 26 && getManager(context).getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name),
                    sound || vibration ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            if (!sound) {
                channel.setSound(null, null);
            }
            channel.enableVibration(vibration);
            getManager(context).createNotificationChannel(channel);
        }
        return channelId;
    }

    private static PendingIntent getActivityIntent(Context context, int requestCode, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
    }

    private static String getTalkTag(long id, int alertType) {
        switch (alertType) {
            case CoolchatIntent.EXTRA_ALERT_TYPE_NOTICE:
                return TAG_NOTICE;
            case CoolchatIntent.EXTRA_ALERT_TYPE_SERVICE_NOTICE:
                return TAG_SERVICE_NOTICE;
            case CoolchatIntent.EXTRA_ALERT_TYPE_MESSAGE:
                return TAG_MESSAGE;
            default:
                return TAG_CHAT + id;
        }
    }

    /**
     * Notifies a chat (alertType 1, id = room), notice (2, id = notice), service notice (3) or
     * message (4, id = message key). Chats and messages follow the chat push setting, notices the
     * notice push setting; with preview off the text is replaced by the default one.
     */
    public void notifyTalkEvent(Context context, String msg, long id, int alertType) {
        boolean isNotice = alertType == CoolchatIntent.EXTRA_ALERT_TYPE_NOTICE
                || alertType == CoolchatIntent.EXTRA_ALERT_TYPE_SERVICE_NOTICE;

        if (!(isNotice ? GlobalSharedPreference.getPushNotice(context) : GlobalSharedPreference.getPushChat(context))) {
            return;
        }
        if (!GlobalSharedPreference.getPreview(context)) {
            msg = context.getString(isNotice ? R.string.push_noti_msg_defalut : R.string.push_chat_msg_defalut);
        }

        // CustomWebViewFragment reads the notice id with getIntExtra, the chat and message pages
        // read theirs with getLongExtra.
        Intent intent = new Intent().setClassName(context, MAIN_ACTIVITY)
                .putExtra(CoolchatIntent.EXTRA_PUSH_ALERT_TYPE, alertType)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (alertType == CoolchatIntent.EXTRA_ALERT_TYPE_NOTICE) {
            intent.putExtra(CoolchatIntent.EXTRA_PUSH_ID, (int) id);
        } else {
            intent.putExtra(CoolchatIntent.EXTRA_PUSH_ID, id);
        }

        boolean sound = GlobalSharedPreference.getAlarmSound(context);
        boolean vibration = GlobalSharedPreference.getAlarmVibration(context);
        String tag = getTalkTag(id, alertType);
        int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibration ? Notification.DEFAULT_VIBRATE : 0);

        Notification notification = new NotificationCompat.Builder(context, getChannelId(context, sound, vibration))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setDefaults(defaults)
                .setPriority(sound ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(getActivityIntent(context, tag.hashCode(), intent))
                .build();

        getManager(context).notify(tag, CoolchatIntent.COOLCHAT_NOTIFICATION_ID, notification);
    }

    public void cancelChatNoti(long roomId) {
        getManager(GlobalApplication.INSTANCE).cancel(TAG_CHAT + roomId, CoolchatIntent.COOLCHAT_NOTIFICATION_ID);
    }

    public void cancelMsgNoti() {
        getManager(GlobalApplication.INSTANCE).cancel(TAG_MESSAGE, CoolchatIntent.COOLCHAT_NOTIFICATION_ID);
    }

    /**
     * Shows count on the launcher icon, through the badge broadcast that launchers listen for.
     * The flag (true when the count comes from the user's own reading) does not change that.
     */
    public void updateBadge(Context context, int count, boolean flag) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();

        context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", launcher == null ? null : launcher.getClassName()));
    }

    /**
     * A new version of the app is out; a tap opens its download page.
     */
    public void notifyNewApp(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        Notification notification = new NotificationCompat.Builder(context, getChannelId(context, false, false))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(url)
                .setAutoCancel(true)
                .setContentIntent(getActivityIntent(context, CoolchatIntent.COOLCHAT_NOTIFICATION_APP_UPDATE, intent))
                .build();

        getManager(context).notify(CoolchatIntent.COOLCHAT_NOTIFICATION_APP_UPDATE, notification);
    }

    private static NotificationCompat.Builder getFileBuilder(Context context, String fileName, int icon) {
        return new NotificationCompat.Builder(context, getChannelId(context, false, false))
                .setSmallIcon(icon)
                .setContentTitle(fileName)
                .setOnlyAlertOnce(true);
    }

    public void notifyFileDownloadStart(Context context, String fileName) {
        Notification notification = getFileBuilder(context, fileName, android.R.drawable.stat_sys_download)
                .setContentText(context.getString(R.string.prompt_downloading_file))
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build();

        getManager(context).notify(fileName.hashCode(), notification);
    }

    public void notifyFileDownloadProgress(Context context, String fileName, long current, long total) {
        int percent = total > 0 ? (int) (current * 100 / total) : 0;
        Notification notification = getFileBuilder(context, fileName, android.R.drawable.stat_sys_download)
                .setContentText(percent + "%")
                .setProgress(100, percent, false)
                .setOngoing(true)
                .build();

        getManager(context).notify(fileName.hashCode(), notification);
    }

    public void notifyFileDownloadFinish(Context context, String fileName) {
        Notification notification = getFileBuilder(context, fileName, android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .build();

        getManager(context).notify(fileName.hashCode(), notification);
    }

    public void notifyFileDownloadFail(Context context, String fileName, String message) {
        Notification notification = getFileBuilder(context, fileName, android.R.drawable.stat_notify_error)
                .setContentText(message)
                .setAutoCancel(true)
                .build();

        getManager(context).notify(fileName.hashCode(), notification);
    }
}
