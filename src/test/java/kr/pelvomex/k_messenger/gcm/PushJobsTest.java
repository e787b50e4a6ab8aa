/*
 * Drives push handling end to end. push hands a MESSAGING_EVENT intent with string extras to the
 * app's service, posted reads the notification back by tag, and tap launches its saved
 * PendingIntent. logIn ticks auto-login and waits for the chat session, and the room helpers
 * create a room with bob through ChattingService. So the cold-start tests can close one Host after
 * making a room and tap a notification in a fresh Host. Notification tags follow the alert type
 * (chat_<room>, notice, service_notice, message), and bob's talks run in his own app through a
 * Peer.
 */
package kr.pelvomex.k_messenger.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.Peer;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.MainJobsTest;
import kr.pelvomex.k_messenger.activity.MessageViewActivity;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.fragment.ChatListFragment;
import kr.pelvomex.k_messenger.fragment.ChatListJobsTest;
import kr.pelvomex.k_messenger.fragment.CustomWebViewFragment;
import kr.pelvomex.k_messenger.model.request.Invitee;
import kr.pelvomex.k_messenger.model.request.ReqTalk;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.service.BackgroundJobsTest;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import kr.pelvomex.k_messenger.ui.widget.dialog.ChatPushDialog;
import stubs.Directory;

/**
 * Push, notifications and what a tap on them opens, from the app's start against the stand-ins.
 * A push arrives as the push service hands it to the app: an intent to MyFirebaseMessagingService with its data
 * as string extras, which the host delivers by creating the service and starting it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * data is key/value pairs, put as string extras; pump runs the service's work before the
     * caller looks.
     */
    public static void push(Host host, String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(host.app.getPackageName());
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        host.app.startService(intent);
        host.pump();
    }

    /**
     * Returns null when nothing is posted under the tag, so it can be polled with waitFor.
     */
    public static Notification posted(Host host, String tag) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(tag, CoolchatIntent.COOLCHAT_NOTIFICATION_ID);
    }

    public static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** What a tap on the notification starts: its PendingIntent, launched from outside the app. */
    public static void tap(Host host, Notification notification) {
        // The saved intent of the content PendingIntent is launched from outside the app.
        host.launch(shadowOf(notification.contentIntent).getSavedIntent());
    }

    public static Directory.Member member(String id) throws Exception {
        Directory directory = Host.standIns().directory;
        // Looks a member up by login id within the company the app logs into.
        return directory.member(directory.company(StartApp.COMPANY), id);
    }

    public static MainActivity logIn(Host host) {
        Activity login = host.launch();
        // Waits for the splash to go before ticking auto-login, which lets a later Host start
        // logged in, as the cold-start tests need.
        host.waitFor("the splash to go", 5000, () -> login.findViewById(R.id.fl_splash).getVisibility() != View.VISIBLE);
        ((CheckBox) login.findViewById(R.id.cb_auto_login)).setChecked(true);
        MainActivity main = StartApp.logIn(host, StartApp.COMPANY, StartApp.USER, StartApp.PASSWORD);
        // Allows up to 20000 ms for ChattingService to report a successful sign-in, then 500 ms
        // more.
        host.waitFor("the chat session", 20000, () -> host.service(ChattingService.class).isAuthSuccess());
        host.run(500);
        return main;
    }

    /** A new room of alice and bob on the chat stand-in, which the app opens as the chat list does on a new room. */
    public static ChatRoomActivity enterNewRoomWithBob(Host host) throws Exception {
        List<Invitee> invitees = new ArrayList<>();
        // The invitees are bob and the logged-in user, each with enterprise id, member key and
        // name.
        for (String id : new String[] {"bob", StartApp.USER}) {
            Directory.Member m = member(id);
            invitees.add(new Invitee(m.company.enterpriseId, m.mKey, m.name));
        }
        host.service(ChattingService.class).requestCreateRoom(invitees, 1);
        // Creating the room opens ChatRoomActivity; 10000 ms allow for the round trip to the chat
        // server.
        return host.waitForTop(ChatRoomActivity.class, 10000);
    }

    /** A new room of alice and bob, entered and left again; returns its id. */
    public static long newRoomWithBob(Host host) throws Exception {
        // roomId comes from the room's intent; it is 0 if the extra is absent.
        long roomId = enterNewRoomWithBob(host).getIntent().getLongExtra("roomId", 0);
        host.back();
        host.waitForTop(MainActivity.class, 5000);
        return roomId;
    }

    /** Alice logs in with auto-login ticked and makes a room with bob; then the app's process ends. Returns the room. */
    static long newRoomWithBobThenTheProcessEnds() throws Exception {
        // The Host is closed when the try ends, after the room id has been read.
        try (Host host = new Host()) {
            logIn(host);
            return newRoomWithBob(host);
        }
    }

    @Test
    public void pushOfEachAlertTypeIsNotifiedWithBadgeAndCounts() throws Exception {
        try (Host host = new Host()) {
            logIn(host);
            // The counts are read before the pushes, so the checks below compare against +1.
            int notices = GlobalSharedPreference.getNotiCount(host.app);
            int serviceNotices = GlobalSharedPreference.getServiceNotiCount(host.app);

            // One push per alertType from 1 to 4, with badges 4 to 7; their tags are chat_9001,
            // notice, service_notice and message.
            push(host, "alertType", "1", "badge", "4", "room", "9001", "message", "{\"loc_key\":\"NOTI_IMAGE\",\"loc_args\":[\"Bob Lee\"]}");
            push(host, "alertType", "2", "badge", "5", "noti", "77", "message", "{\"loc_key\":\"NOTI_NOTICE\",\"loc_args\":[\"Holiday\"]}");
            push(host, "alertType", "3", "badge", "6");
            push(host, "alertType", "4", "badge", "7", "msgKey", "31", "message", "Bob Lee: lunch?");

            assertEquals(host.app.getString(R.string.push_msg_file_type_image, "Bob Lee"), text(posted(host, "chat_9001")));
            assertEquals(host.app.getString(R.string.notice_prefix, "Holiday"), text(posted(host, "notice")));
            assertNotNull(posted(host, "service_notice"));
            assertEquals("Bob Lee: lunch?", text(posted(host, "message")));
            // Only the notice and the service notice raise their counters, each by one.
            assertEquals(notices + 1, GlobalSharedPreference.getNotiCount(host.app));
            assertEquals(serviceNotices + 1, GlobalSharedPreference.getServiceNotiCount(host.app));
            List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
            Intent badge = null;
            // The loop keeps the last badge broadcast, which must carry 7 from the last push; with
            // none, badge stays null and the assertion throws.
            for (Intent intent : broadcasts) {
                if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                    badge = intent;
                }
            }
            assertEquals(7, badge.getIntExtra("badge_count", -1));
        }
    }

    @Test
    public void pushTokenIsRegisteredWithTheChatServer() throws Exception {
        try (Host host = new Host()) {
            logIn(host);
            // The token held by the app's Firebase instance; the chat server must store the same
            // one under ALICE's key.
            String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
            long alice = member(StartApp.USER).mKey;
            stubs.chat.ChatServer chat = Host.standIns().chat;
            host.waitFor("the token on the chat server", 10000, () -> token.equals(chat.pushToken(alice)));
        }
    }

    @Test
    public void enterNotifyFromTheSocketIsNotified() throws Exception {
        try (Host host = new Host()) {
            logIn(host);
            int notices = GlobalSharedPreference.getNotiCount(host.app);
            // A 3024 message over the chat socket, with a title and notiId, must be posted as a
            // notice whose text is the title.
            Host.standIns().chat.push(member(StartApp.USER).mKey, 3024, "{\"title\":\"Fire drill at 3\",\"notiId\":12}");
            Notification notice = host.waitFor("the notice notification", 5000, () -> posted(host, "notice"));
            assertEquals("Fire drill at 3", text(notice));
            assertEquals(notices + 1, GlobalSharedPreference.getNotiCount(host.app));
        }
    }

    @Test
    public void tappingANotificationOpensItsTabAndItem() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = logIn(host);
            // A real room is needed so the chat notification has a room to open.
            long room = newRoomWithBob(host);
            CustomViewPager pager = main.findViewById(R.id.pager);

            push(host, "alertType", "2", "badge", "1", "noti", "12", "message", "{\"loc_key\":\"NOTI_NOTICE\",\"loc_args\":[\"Fire drill\"]}");
            tap(host, posted(host, "notice"));
            // 500 ms lets the main screen switch to the notice tab.
            host.run(500);
            assertEquals(MainActivity.TAB_INDEX_NOTICE, pager.getCurrentItem());

            push(host, "alertType", "1", "badge", "1", "room", String.valueOf(room), "message", "{\"loc_key\":\"NOTI_PREV_OFF_TALK\",\"loc_args\":[]}");
            tap(host, posted(host, "chat_" + room));
            ChatRoomActivity chatRoom = host.waitForTop(ChatRoomActivity.class, 5000);
            assertEquals(room, chatRoom.getIntent().getLongExtra("roomId", 0));

            push(host, "alertType", "4", "badge", "1", "msgKey", "31", "message", "Bob Lee: lunch?");
            tap(host, posted(host, "message"));
            MessageViewActivity memo = host.waitForTop(MessageViewActivity.class, 5000);
            // The memo screen gets the push's msgKey as the long extra "msgkey".
            assertEquals(31L, memo.getIntent().getLongExtra("msgkey", 0));
            host.run(1000); // the memo screen asks the server for memo 31, which it doesn't have
        }
    }

    @Test
    public void chatPushShowsThePopUpWhenTheScreenIsOffAndTheToastWhenOn() throws Exception {
        try (Host host = new Host()) {
            logIn(host);
            long room = newRoomWithBob(host);
            long other = BackgroundJobsTest.newRoomWithBobAndCarol(host);
            host.waitForTop(MainActivity.class, 5000);
            PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);

            // The screen is interactive by default, so a chat shows a toast and no pop-up.
            push(host, "alertType", "1", "badge", "1", "room", String.valueOf(room), "message", "Bob Lee : on");
            assertEquals("Bob Lee : on", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_chat_toast_msg)).getText().toString());
            assertNull(host.top(ChatPushDialog.class));

            // With the screen off, the chat opens ChatPushDialog and also posts the notification.
            shadowOf(power).setIsInteractive(false);
            push(host, "alertType", "1", "badge", "2", "room", String.valueOf(room), "message", "Bob Lee : off");
            ChatPushDialog dialog = host.waitForTop(ChatPushDialog.class, 2000);
            assertEquals("Bob Lee : off", ((TextView) dialog.findViewById(R.id.tv_chat_push_msg)).getText().toString());
            assertNotNull(posted(host, "chat_" + room));

            // the pop-up that is up takes the next chat too, though the screen is on again, and shows its room
            shadowOf(power).setIsInteractive(true);
            push(host, "alertType", "1", "badge", "3", "room", String.valueOf(other), "message", "Bob Lee : again");
            assertEquals(dialog, host.top());
            assertEquals("Bob Lee : again", ((TextView) dialog.findViewById(R.id.tv_chat_push_msg)).getText().toString());
            // The pop-up's show button opens the room of the last chat it shows, other.
            dialog.findViewById(R.id.tv_chat_push_show).performClick();
            ChatRoomActivity chatRoom = host.waitForTop(ChatRoomActivity.class, 5000);
            assertEquals(other, chatRoom.getIntent().getLongExtra("roomId", 0));
        }
    }

    @Test
    public void chatNotificationTappedInAColdStartLogsInAndEntersTheRoom() throws Exception {
        // The room was made by a Host that has since closed; the next Host starts with no
        // activity.
        long room = newRoomWithBobThenTheProcessEnds();
        // the process ended; the push service starts the app's messaging service alone
        try (Host host = new Host()) {
            push(host, "alertType", "1", "badge", "1", "room", String.valueOf(room), "message", "Bob Lee : are you there?");
            // The push alone starts no activity.
            assertEquals(null, host.top());
            tap(host, posted(host, "chat_" + room));
            // 30000 ms cover the automatic login and entering the room.
            ChatRoomActivity chatRoom = host.waitForTop(ChatRoomActivity.class, 30000);
            assertEquals(room, chatRoom.getIntent().getLongExtra("roomId", 0));
        }
    }

    @Test
    public void noticeNotificationTappedInAColdStartOpensTheNoticeBoard() throws Exception {
        long room = newRoomWithBobThenTheProcessEnds();
        try (Host host = new Host()) {
            // what the notice board posts once its view is up (the first load, from its view's creation, comes before)
            List<List<String[]>> boards = new ArrayList<>();
            host.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle state) {
                    if (!(activity instanceof MainActivity)) {
                        return;
                    }
                    ((MainActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                            if (f instanceof CustomWebViewFragment) {
                                boards.add(MainJobsTest.recordPosts(v.findViewById(R.id.wv)));
                            }
                        }
                    }, false);
                }
                public void onActivityStarted(Activity activity) {}
                public void onActivityResumed(Activity activity) {}
                public void onActivityPaused(Activity activity) {}
                public void onActivityStopped(Activity activity) {}
                public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                public void onActivityDestroyed(Activity activity) {}
            });
            push(host, "alertType", "2", "badge", "1", "noti", "2", "message", "{\"loc_key\":\"NOTI_NOTICE\",\"loc_args\":[\"Year-end party\"]}");
            tap(host, posted(host, "notice"));
            MainActivity main = host.waitForTop(MainActivity.class, 30000);
            host.run(500);
            assertEquals(MainActivity.TAB_INDEX_NOTICE, main.getViewPager().getCurrentItem());
            // The board posts once, to the notice list page of the web server.
            List<String[]> posts = boards.get(boards.size() - 1);
            assertEquals(1, posts.size());
            assertEquals(GlobalSharedPreference.getWebServerUrl(main) + "/manage/notice/mobileList", posts.get(0)[0]);

            // the screen answers: the chat tab, and a room from it
            ChatListFragment chats = ChatListJobsTest.tab(host, main, MainActivity.TAB_INDEX_CHAT, ChatListFragment.class);
            ListView list = ChatListJobsTest.list(chats);
            // Waits for the room's row in the chat list, then clicks it with the room id as the
            // item id.
            int position = ChatListJobsTest.waitForPosition(host, list, room, 10000);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, room);
            assertEquals(room, host.waitForTop(ChatRoomActivity.class, 5000).getIntent().getLongExtra("roomId", 0));
        }
    }

    /** Run in bob's app (a Peer): a talk into the room. */
    public static String talk(Host host, String... args) {
        // args[0] is the room id and args[1] the text, sent with a fresh random UUID; the 1000 ms
        // let it go out.
        host.service(ChattingService.class).requestTalk(
                new ReqTalk(args[1], Long.parseLong(args[0]), UUID.randomUUID().toString(), ChatData.TYPE_MESSAGE), 1);
        host.run(1000);
        return "";
    }

    @Test
    public void talkFromAnotherMemberIsNotifiedWhileTheUserIsElsewhere() throws Exception {
        try (Host host = new Host(); Peer bob = Peer.logIn(StartApp.COMPANY, "bob", "bob1234")) {
            logIn(host);
            long room = newRoomWithBob(host);
            // bob's app sends the talk while ALICE's app is on the main screen, not in the room.
            bob.call(PushJobsTest.class, "talk", String.valueOf(room), "lunch at noon?");
            Notification chat = host.waitFor("the talk's notification", 10000, () -> posted(host, "chat_" + room));
            // The text is the sender's name, " : ", then the talk.
            assertEquals(member("bob").name + " : lunch at noon?", text(chat));
        }
    }
}
