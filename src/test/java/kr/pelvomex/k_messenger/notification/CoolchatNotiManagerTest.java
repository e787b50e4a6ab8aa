/*
 * Checks the notifications that CoolchatNotiManager posts for talk events, using Robolectric's
 * shadow of the system NotificationManager. Each kind of event is posted under its own tag with
 * one shared id, and the tap intent is read back from the notification's PendingIntent. One test
 * checks the extras each kind puts on that intent, and that each cancel call removes only its own
 * kind. The other test checks that the push and preview preferences change what gets posted.
 */
package kr.pelvomex.k_messenger.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

@RunWith(RobolectricTestRunner.class)
public class CoolchatNotiManagerTest {

    @After
    public void endProcess() {
        // JUnit runs @After methods whether the test passed or failed, so this reset always
        // happens before the next test starts.
        Host.resetStatics();
    }

    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The shadow records every notification posted through the real manager, so tests can look
        // one up by tag and id.
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification posted(String tag) {
        // All kinds share COOLCHAT_NOTIFICATION_ID, so only the tag tells them apart. Returns null
        // when nothing is posted under that tag.
        return notifications.getNotification(tag, CoolchatIntent.COOLCHAT_NOTIFICATION_ID);
    }

    private static Intent tapIntent(Notification notification) {
        // Reads the Intent held in the notification's content PendingIntent without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Each page of MainActivity reads "Id" in the type it expects: long for chats and messages, int for notices. */
    @Test
    public void tapOpensMainActivityWithTheExtrasItsPagesRead() {
        // As the lookups below show, type 1 is posted under a tag built from its id ("chat_" + 100
        // gives chat_100), type 2 under "notice" and type 4 under "message".
        CoolchatNotiManager.getInstance().notifyTalkEvent(context, "Kim : hi", 100L, 1);
        CoolchatNotiManager.getInstance().notifyTalkEvent(context, "notice", 42L, 2);
        CoolchatNotiManager.getInstance().notifyTalkEvent(context, "memo", 7L, 4);

        Intent chat = tapIntent(posted("chat_100"));
        assertEquals("kr.pelvomex.k_messenger.activity.MainActivity", chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("alertType", 0));
        assertEquals(100L, chat.getLongExtra("Id", 0L));

        Intent notice = tapIntent(posted("notice"));
        assertEquals(2, notice.getIntExtra("alertType", 0));
        // The notice id is read back as an int, so the 42L passed in must have been stored as an
        // int. If it were stored as a long extra, getIntExtra would return the default 0.
        assertEquals(42, notice.getIntExtra("Id", 0));

        Intent memo = tapIntent(posted("message"));
        assertEquals(4, memo.getIntExtra("alertType", 0));
        assertEquals(7L, memo.getLongExtra("Id", 0L));

        // Cancelling chat 100 and the message kind must leave the notice in place, which the last
        // assertion checks.
        CoolchatNotiManager.getInstance().cancelChatNoti(100L);
        CoolchatNotiManager.getInstance().cancelMsgNoti();
        assertEquals(null, posted("chat_100"));
        assertEquals(null, posted("message"));
        assertTrue(posted("notice") != null);
    }

    @Test
    public void pushAndPreviewSettingsAreHonoured() {
        // With chat pushes off, a chat event posts nothing, while a notice is still posted.
        GlobalSharedPreference.setPushChat(context, false);
        CoolchatNotiManager.getInstance().notifyTalkEvent(context, "Kim : hi", 100L, 1);
        CoolchatNotiManager.getInstance().notifyTalkEvent(context, "notice", 42L, 2);
        assertEquals(null, posted("chat_100"));
        assertTrue(posted("notice") != null);

        GlobalSharedPreference.setPushChat(context, true);
        // With preview off, the chat notification is still posted, but its text is the fixed
        // push_chat_msg_defalut string instead of the message body.
        GlobalSharedPreference.setPreview(context, false);
        CoolchatNotiManager.getInstance().notifyTalkEvent(context, "Kim : hi", 100L, 1);
        assertEquals(context.getString(R.string.push_chat_msg_defalut),
                posted("chat_100").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
