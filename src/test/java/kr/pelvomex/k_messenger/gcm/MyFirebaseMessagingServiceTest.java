/*
 * Feeds RemoteMessage data maps straight into a created MyFirebaseMessagingService, then reads
 * back the text of the notification posted under a tag. The assertions check that the message's
 * loc_key picks the shown text, and what shows for plain text or an unknown key.
 */
package kr.pelvomex.k_messenger.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatIntent;

/** The text a push's loc_key gives its notification. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Host.resetStatics clears the app's static state after each test.
     */
    @After
    public void endProcess() {
        Host.resetStatics();
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own created service.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /**
     * data is key/value pairs and badge is always "1"; the notification is looked up by tag under
     * the one notification id, and a missing one throws here.
     */
    private String notified(String tag, String... data) {
        Map<String, String> map = new HashMap<>();
        map.put("badge", "1");
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(map));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(tag, CoolchatIntent.COOLCHAT_NOTIFICATION_ID);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushTextFollowsItsLocKey() {
        // Each chat uses its own room, so its tag (chat_1 to chat_3) is distinct.
        assertEquals(service.getString(R.string.push_chat_msg_defalut),
                notified("chat_1", "alertType", "1", "room", "1", "message", "{\"loc_key\":\"NOTI_PREV_OFF_TALK\",\"loc_args\":[]}"));
        // a message that is no JSON is shown as the server sent it; an unknown loc_key shows nothing
        assertEquals("Bob : hi", notified("chat_2", "alertType", "1", "room", "2", "message", "Bob : hi"));
        assertEquals("", notified("chat_3", "alertType", "1", "room", "3", "message", "{\"loc_key\":\"NOTI_NEW\",\"loc_args\":[\"x\"]}"));
        // alertType 2 is posted under the "notice" tag.
        assertEquals(service.getString(R.string.push_noti_msg_defalut),
                notified("notice", "alertType", "2", "noti", "4", "message", "{\"loc_key\":\"NOTI_PREV_OFF_NOTICE\",\"loc_args\":[]}"));
    }
}
