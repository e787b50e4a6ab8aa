package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.Peer;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.SecretKeyData;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.fragment.ChatListJobsTest;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import kr.pelvomex.k_messenger.ui.widget.listview.RoomListView;
import kr.pelvomex.k_messenger.util.ChatUtils;
import pl.polidea.treeview.TreeViewList;
import stubs.Directory;

/**
 * The chat room jobs, each from the app's start against the
 * stand-ins, as alice; a second user (bob) runs in a {@link Peer}, whose steps are the public static String methods
 * here. Rooms persist on the chat stand-in across tests, so each test looks for its own unique texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomJobsTest {

    /**
     * The room's core steps and the file and leave steps: alice opens a room with bob and carol and sends
     * texts; bob finds it in his room list with their unread count and a notification, opens it, sees the newest page
     * and pulls the older one; alice sees that bob read them and who; bob receives a sticker, a text and a long text
     * live without a notification and reads the long one whole; with the room's notification off he gets none; a file
     * reaches him; alice leaves the room. Then a secret room: bob reads alice's text and long text, which the server
     * relays encrypted with the room key.
     */
    @Test
    public void twoMembersTalkInARoom() throws Exception {
        try (Host host = new Host(); Peer bob = Peer.logIn("pelvomex", "bob", "bob1234")) {
            MainActivity main = StartApp.logIn(host);
            ChatRoomActivity room = newRoom(host, main, false, "Bob Lee", "Carol Park");
            long roomId = room.getIntent().getLongExtra("roomId", 0);
            String first = "hello " + UUID.randomUUID();
            say(host, room, first);
            String text = "";
            for (int i = 1; i <= CoolchatDef.REQUEST_TALKLOG_LIMIT; i++) {
                say(host, room, text = "text " + i + " " + UUID.randomUUID());
            }
            String last = text;
            host.waitFor("the texts sent", 10000, () -> rowTexts(room).contains(last) && pending(host, roomId) == 0);

            // bob opens the room from his list: the newest page, then the older one as he pulls the list down
            assertEquals("21 unread, notified, shown", bob.call(ChatRoomJobsTest.class, "openFromList", String.valueOf(roomId), last));
            assertEquals("older page shown", bob.call(ChatRoomJobsTest.class, "pageOlder", first));

            // bob's read comes back as a read count on the text, and he is the one listed as having read it
            View sent = host.waitFor("bob's read", 10000, () -> {
                View row = shownRow(room, last);
                return row != null && Host.texts(row).contains("Read by 1") ? row : null;
            });
            bubbleAction(host, sent, last, "Check recipients");
            assertEquals(List.of("Bob Lee"), dialogListTexts(R.id.tv_name));
            ShadowDialog.getLatestDialog().dismiss();

            // a sticker from the sticker server's catalogue; bob's copy draws it from the sticker server too
            sendSticker(host, room, 1);
            host.waitFor("the sticker sent", 10000, () -> stickerRow(room) != null && pending(host, roomId) == 0);
            assertEquals("drawn", bob.call(ChatRoomJobsTest.class, "stickerShown"));

            String text2 = "again " + UUID.randomUUID();
            say(host, room, text2);
            String longText = UUID.randomUUID() + Strings.repeat("long ", 2000);
            say(host, room, longText);
            assertEquals("shown, not notified; long text read whole", bob.call(ChatRoomJobsTest.class, "readInRoom", text2, longText.substring(0, 200), String.valueOf(longText.length())));

            String text3 = "later " + UUID.randomUUID();
            say(host, room, text3);
            assertEquals("1 unread, not notified", bob.call(ChatRoomJobsTest.class, "roomListed", String.valueOf(roomId), text3));

            // a file: attached as a picked video would be, uploaded to the file server and relayed as a file talk
            java.io.File file = new java.io.File(host.app.getCacheDir(), "notes-" + UUID.randomUUID() + ".txt");
            java.nio.file.Files.write(file.toPath(), Strings.repeat("some notes\n", 100).getBytes());
            room.findViewById(R.id.btn_chat_attach).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            host.pump();
            host.answerOutside(android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
            host.waitFor("the file sent", 20000, () -> shownRow(room, file.getName()) != null && pending(host, roomId) == 0);
            assertEquals("2 unread, not notified, shown", bob.call(ChatRoomJobsTest.class, "openFromList", String.valueOf(roomId), file.getName()));
            assertEquals("downloaded", bob.call(ChatRoomJobsTest.class, "download", file.getName()));

            // alice leaves the room through its settings; bob's copy of the room loses her
            shadowOf(room).clickMenuItem(R.id.action_btn_room_setting);
            host.waitForTop(ChatRoomSettingActivity.class, 5000).findViewById(R.id.btn_exit_room).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            host.waitForTop(MainActivity.class, 10000);
            host.waitFor("the room gone from alice's list", 5000, () -> unread(host, roomId) < 0);
            assertEquals("Bob Lee, Carol Park", bob.call(ChatRoomJobsTest.class, "members", String.valueOf(roomId)));

            // a secret room: the server relays the text encrypted with the room key, bob reads it
            ChatRoomActivity secret = newRoom(host, main, true, "Bob Lee");
            long secretId = secret.getIntent().getLongExtra("roomId", 0);
            String secretText = "secret " + UUID.randomUUID();
            say(host, secret, secretText);
            host.waitFor("the secret text sent", 10000, () -> rowTexts(secret).contains(secretText));
            String relayed = ChatRoomDataHandler.getAllRoom(host.app).stream().filter(r -> r.getRoom() == secretId).findFirst().get().getTitle();
            SecretKeyData key = LocalDataManager.getSecretKeyData(String.valueOf(secretId));
            assertEquals(secretText, new String(ChatCipherUtil.decrypt_AES256_CBC(key.getSecretKey(), key.getIv(), Base64.decode(relayed, Base64.NO_WRAP))));
            String secretLong = UUID.randomUUID() + Strings.repeat("secret ", 1500);
            say(host, secret, secretLong);
            assertTrue(bob.call(ChatRoomJobsTest.class, "openFromList", String.valueOf(secretId), secretLong.substring(0, 200)).endsWith("not notified, shown"));
            assertTrue(bob.call(ChatRoomJobsTest.class, "roomShows", secretText).isEmpty());
            assertEquals("read whole", bob.call(ChatRoomJobsTest.class, "readLong", secretLong.substring(0, 200), String.valueOf(secretLong.length())));
        }
    }

    /** A text's bubble copies the text and shares it into the app's share screen. */
    @Test
    public void bubbleActionsOnAText() throws Exception {
        try (Host host = new Host()) {
            ChatRoomActivity room = newRoom(host, StartApp.logIn(host), false, "Carol Park");
            String text = "copy me " + UUID.randomUUID();
            say(host, room, text);
            host.waitFor("the text sent", 10000, () -> shownRow(room, text) != null && pending(host, roomId(room)) == 0);

            bubbleAction(host, shownRow(room, text), text, "Copy");
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) host.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            bubbleAction(host, shownRow(room, text), text, "Share");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals(text, host.waitForTop(ShareContentsActivity.class, 5000).getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT));
        }
    }

    /** A text and a sticker sent while the connection is down show as failed in the room, and go out when resent. */
    @Test
    public void resendFailedTextAndSticker() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ChatRoomActivity room = newRoom(host, main, false, "Carol Park");
            long roomId = roomId(room);
            ChattingService service = host.service(ChattingService.class);
            service.disconnect();
            host.waitFor("the connection down", 10000, () -> !service.isConnected());
            String text = "lost " + UUID.randomUUID();
            say(host, room, text);
            sendSticker(host, room, 0);
            host.waitFor("both pending", 5000, () -> pending(host, roomId) == 2);

            // back in the room later, with the connection up again: both failed, each resent from its row
            host.back();
            host.waitFor("the connection up", 10000, () -> service.isConnected() && service.isAuthSuccess());
            ChatRoomActivity again = openFromList(host, main, roomId);
            View failedText = host.waitFor("the failed text", 5000, () -> shownRow(again, text));
            resend(host, failedText);
            View failedSticker = host.waitFor("the failed sticker", 5000, () -> stickerRow(again));
            resend(host, failedSticker);
            host.waitFor("both sent", 10000, () -> pending(host, roomId) == 0);
            assertTrue(Host.texts(shownRow(again, text)).size() > 1); // the date shows once it is sent
        }
    }

    /** A link in a text shows the title of the page it points to (the web stand-in's service notice). */
    @Test
    public void linkPreview() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            GlobalSharedPreference.setBetaFeature(host.app, true);
            ChatRoomActivity room = newRoom(host, main, false, "Carol Park");
            String text = "see https://gw.messenger.example/manage/notice/mobileServiceList " + UUID.randomUUID();
            say(host, room, text);
            host.waitFor("the page's title", 15000, () -> {
                View row = shownRow(room, text);
                return row != null && "Maintenance on Sunday".contentEquals(((TextView) row.findViewById(R.id.tv_website_summary)).getText());
            });
        }
    }

    /** Members invited from a group room's menu join it: the room's members and title grow and the room shows the invite. */
    @Test
    public void inviteMembers() throws Exception {
        try (Host host = new Host()) {
            ChatRoomActivity room = newRoom(host, StartApp.logIn(host), false, "Bob Lee", "Carol Park");
            shadowOf(room).clickMenuItem(R.id.action_btn_invite_member);
            pickMembers(host, R.id.btn_start_chat, "김민수");
            host.waitForTop(ChatRoomActivity.class, 5000);
            host.waitFor("the invite shown", 10000, () -> String.join(" ", rowTexts(room)).contains("김민수"));
            assertTrue(ChatRoomDataHandler.getRoomMembers(host.app, roomId(room)).contains("|104|"));
            assertTrue(room.getSupportActionBar().getTitle().toString().contains("김민수"));
        }
    }

    /** The room settings rename the room (its title follows) and export the talk to storage. */
    @Test
    public void roomSettings() throws Exception {
        try (Host host = new Host()) {
            ChatRoomActivity room = newRoom(host, StartApp.logIn(host), false, "Carol Park");
            String text = "keep this " + UUID.randomUUID();
            say(host, room, text);
            host.waitFor("the text sent", 10000, () -> pending(host, roomId(room)) == 0);
            shadowOf(room).clickMenuItem(R.id.action_btn_room_setting);
            ChatRoomSettingActivity setting = host.waitForTop(ChatRoomSettingActivity.class, 5000);

            String name = "Plans " + UUID.randomUUID().toString().substring(0, 8);
            setting.findViewById(R.id.rl_chatroom_name).performClick();
            EditInfoActivity edit = host.waitForTop(EditInfoActivity.class, 5000);
            ((EditText) edit.findViewById(R.id.et_modified)).setText(name);
            shadowOf(edit).clickMenuItem(R.id.action_btn_done);
            host.waitFor("the new name", 10000, () -> name.contentEquals(((TextView) setting.findViewById(R.id.tv_chatroom_name)).getText()));

            java.io.File exports = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "K-Messenger");
            java.util.List<java.io.File> before = exports.exists() ? java.util.Arrays.asList(exports.listFiles()) : java.util.Collections.emptyList();
            setting.findViewById(R.id.rl_export_chat).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            java.util.List<java.io.File> exported = new java.util.ArrayList<>(java.util.Arrays.asList(exports.listFiles()));
            exported.removeAll(before);
            assertEquals(1, exported.size());
            assertTrue(new String(java.nio.file.Files.readAllBytes(exported.get(0).toPath())).contains(text));

            host.back();
            assertEquals(name, host.waitForTop(ChatRoomActivity.class, 5000).getSupportActionBar().getTitle().toString());

            // a name with a percent sign exports too
            shadowOf(room).clickMenuItem(R.id.action_btn_room_setting);
            ChatRoomSettingActivity again = host.waitForTop(ChatRoomSettingActivity.class, 5000);
            again.findViewById(R.id.rl_chatroom_name).performClick();
            EditInfoActivity percent = host.waitForTop(EditInfoActivity.class, 5000);
            ((EditText) percent.findViewById(R.id.et_modified)).setText("50% " + name);
            shadowOf(percent).clickMenuItem(R.id.action_btn_done);
            host.waitFor("the name with a percent sign", 10000, () -> ("50% " + name).contentEquals(((TextView) again.findViewById(R.id.tv_chatroom_name)).getText()));
            again.findViewById(R.id.rl_export_chat).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals(before.size() + 2, exports.listFiles().length);
        }
    }

    /** Searching the room highlights the word in the texts that hold it. */
    @Test
    public void searchInRoom() throws Exception {
        try (Host host = new Host()) {
            ChatRoomActivity room = newRoom(host, StartApp.logIn(host), false, "Carol Park");
            String word = UUID.randomUUID().toString().substring(0, 8);
            String text = "find " + word + " here";
            say(host, room, text);
            say(host, room, "something else " + UUID.randomUUID());
            host.waitFor("the texts sent", 10000, () -> pending(host, roomId(room)) == 0);
            shadowOf(room).clickMenuItem(R.id.action_btn_search);
            android.app.AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) firstOf(search.getWindow().getDecorView(), EditText.class)).setText(word);
            search.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            host.waitFor("the word highlighted", 5000, () -> {
                View row = shownRow(room, text);
                CharSequence shown = row == null ? null : ((TextView) row.findViewById(R.id.tv_send_msg)).getText();
                return shown instanceof android.text.Spanned && ((android.text.Spanned) shown).getSpans(text.indexOf(word), text.indexOf(word) + 1, Object.class).length > 0;
            });
        }
    }

    /**
     * In an advertiser room (type 3, which the server makes with an advertiser from outside the company) the
     * advertiser's picture opens the advertiser image viewer.
     */
    @Test
    public void advertiserProfileImage() throws Exception {
        Directory.Company advertisers = new Directory.Company();
        Directory.Member advertiser = new Directory.Member();
        advertiser.mKey = 900;
        advertiser.name = "Ad Shop";
        advertiser.company = advertisers;
        advertisers.code = "ads";
        advertisers.enterpriseId = 9;
        advertisers.members = List.of(advertiser);
        try (Host host = new Host()) {
            Host.standIns().directory.companies.add(advertisers);
            MainActivity main = StartApp.logIn(host);
            ((CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
            host.run(300);
            host.service(ChattingService.class).requestCreateRoom(List.of(new kr.pelvomex.k_messenger.model.request.Invitee(9, 900, "Ad Shop")), 3);
            ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 10000);
            String text = "an offer " + UUID.randomUUID();
            Host.standIns().chat.push(101, 3010, "{\"room\":" + roomId(room) + ",\"sec\":0,\"usrChatPK\":\"" + UUID.randomUUID() + "\",\"chatData\":"
                    + "{\"chatId\":1000000,\"prevId\":0,\"filePrevId\":0,\"sender\":900,\"msg\":\"" + text + "\",\"type\":1,\"userCount\":2,"
                    + "\"createdAt\":\"2026-01-05T10:00:00.000Z\"}}");
            View row = host.waitFor("the advertiser's text", 10000, () -> {
                View shown = shownRow(room, text);
                return shown != null && Host.texts(shown).contains("Ad Shop") ? shown : null;
            });
            row.findViewById(R.id.iv_recv_profile).performClick();
            AdvertiserProfileImageViewerActivity viewer = host.waitForTop(AdvertiserProfileImageViewerActivity.class, 5000);
            assertEquals(900, viewer.getIntent().getLongExtra("member_key", 0));
        } finally {
            Host.standIns().directory.companies.remove(advertisers);
        }
    }

    /**
     * Alice reads bob's first talk, then six long texts (more than the screen holds) arrive while she is away from
     * the room: it opens with the strip above the first of the six, scrolled to it; a room with two unread texts shows
     * no strip.
     */
    @Test
    public void bookmarkAtFirstUnread() throws Exception {
        try (Host host = new Host(); Peer bob = Peer.logIn("pelvomex", "bob", "bob1234")) {
            long two = Long.parseLong(bob.call(ChatListJobsTest.class, "openRoom", "101", "103"));
            String last = "two of two " + UUID.randomUUID();
            bob.call(ChatListJobsTest.class, "say", "one of two");
            bob.call(ChatListJobsTest.class, "say", last);
            long six = Long.parseLong(bob.call(ChatListJobsTest.class, "openRoom", "101", "103"));
            String hello = "hello " + UUID.randomUUID();
            bob.call(ChatListJobsTest.class, "say", hello);

            MainActivity main = StartApp.logIn(host);
            ChatRoomActivity read = openFromList(host, main, six);
            host.waitFor("the first talk read", 10000, () -> rowTexts(read).contains(hello) && unread(host, six) == 0);
            host.back();
            String first = "first of six " + UUID.randomUUID() + Strings.repeat(" and so on", 40);
            bob.call(ChatListJobsTest.class, "say", first);
            for (int i = 2; i <= 6; i++) {
                bob.call(ChatListJobsTest.class, "say", "unread " + i + Strings.repeat(" and so on", 40));
            }
            host.waitFor("six unread", 10000, () -> unread(host, six) == 6);
            ChatRoomActivity room = openFromList(host, main, six);
            host.waitFor("the strip above the first of the six, shown", 10000, () -> {
                View row = shownRow(room, first);
                return row != null && Host.texts(row).contains("New messages below");
            });
            assertEquals(1, java.util.Collections.frequency(rowTexts(room), "New messages below"));
            // (each room is left once read, so that the other tests find alice's rooms read)
            host.waitFor("the six read", 10000, () -> unread(host, six) == 0);
            host.back();
            assertEquals(2, unread(host, two));
            ChatRoomActivity room2 = openFromList(host, main, two);
            host.waitFor("the two texts read", 10000, () -> rowTexts(room2).contains(last) && unread(host, two) == 0);
            assertEquals(0, java.util.Collections.frequency(rowTexts(room2), "New messages below"));
        }
    }

    /** Bob: the room's unread count in his list, whether a notification shows the text, and the text on screen once he opens the room from the list. */
    public static String openFromList(Host host, String... args) {
        long roomId = Long.parseLong(args[0]);
        String text = args[1];
        while (!(host.top() instanceof MainActivity)) {
            host.back();
        }
        MainActivity main = (MainActivity) host.top();
        ((CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        ListView list = ((RoomListView) main.findViewById(R.id.rlv_list)).getListView();
        int row = ChatListJobsTest.waitForPosition(host, list, roomId, 10000);
        String unread = ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_chat_room_unread)).getText().toString();
        boolean notified = notified(host, text);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, roomId);
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 5000);
        host.waitFor("the text in the room", 10000, () -> rowTexts(room).contains(text));
        // read: the server's answer to the room's read mark sets the room's unread count
        host.waitFor("the room read", 10000, () -> unread(host, roomId) == 0);
        return unread + " unread, " + (notified ? "notified" : "not notified") + ", shown";
    }

    /** Opens the room from the chats tab's room list. */
    private static ChatRoomActivity openFromList(Host host, MainActivity main, long roomId) {
        ((CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        ListView list = ((RoomListView) main.findViewById(R.id.rlv_list)).getListView();
        int row = ChatListJobsTest.waitForPosition(host, list, roomId, 10000);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, roomId);
        return host.waitForTop(ChatRoomActivity.class, 5000);
    }

    /** Bob, in the room: pulling the list down from its top brings the page before the oldest shown talk. */
    public static String pageOlder(Host host, String... args) {
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 5000);
        if (rowTexts(room).contains(args[0])) {
            return "already shown";
        }
        ListView list = room.findViewById(R.id.lv_chat_msg);
        list.setSelection(0);
        host.run(300);
        // the pull-down: SwipeRefreshLayout hands it on to its listener once its spinner's animation ends, which
        // needs frames drawn; the listener is called as that animation would
        android.support.v4.widget.SwipeRefreshLayout pull = room.findViewById(R.id.srl_container);
        try {
            java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        host.waitFor("the older page", 10000, () -> rowTexts(room).contains(args[0]));
        return "older page shown";
    }

    /** Bob, in the room: a received sticker drawn from its image, not the placeholder. */
    public static String stickerShown(Host host, String... args) {
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 5000);
        ListView list = room.findViewById(R.id.lv_chat_msg);
        host.waitFor("the sticker image", 15000, () -> {
            list.setSelection(list.getCount() - 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView sticker = list.getChildAt(i).findViewById(R.id.lv_sticker);
                if (sticker != null && sticker.getDrawable() != null && shadowOf(sticker.getDrawable()).getCreatedFromResId() != R.drawable.sticker_default) {
                    return true;
                }
            }
            return false;
        });
        return "drawn";
    }

    /** Bob, in the room: the text and the long text arrive without a notification; the long one opens whole; then notifications off and back to the list. */
    public static String readInRoom(Host host, String... args) {
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 5000);
        host.waitFor("the texts", 10000, () -> shownRow(room, args[0]) != null && shownRow(room, args[1]) != null);
        String result = "shown, " + (notified(host, args[0]) ? "notified" : "not notified");
        shownRow(room, args[1]).findViewById(R.id.ll_detail_msg_container).performClick();
        TextViewerActivity viewer = host.waitForTop(TextViewerActivity.class, 5000);
        TextView body = viewer.findViewById(R.id.tv_body);
        host.waitFor("the long text", 10000, () -> body.getText().length() > 0);
        result += "; long text " + (body.getText().toString().startsWith(args[1]) && body.getText().length() == Integer.parseInt(args[2]) ? "read whole" : "cut: " + body.getText().length());
        host.back();
        host.waitForTop(ChatRoomActivity.class, 5000);
        shadowOf(room).clickMenuItem(R.id.action_btn_room_setting);
        ChatRoomSettingActivity setting = host.waitForTop(ChatRoomSettingActivity.class, 5000);
        setting.findViewById(R.id.tb_alarm_chat).performClick();
        host.waitFor("notifications off", 5000, () -> ChatRoomDataHandler.getNotiAllow(setting, room.getIntent().getLongExtra("roomId", 0)) == 0);
        host.back();
        host.waitForTop(ChatRoomActivity.class, 5000);
        host.back();
        host.waitForTop(MainActivity.class, 5000);
        return result;
    }

    /** Bob, on his room list: the room's unread count once its last talk shows, and whether a notification shows that talk. */
    public static String roomListed(Host host, String... args) {
        long roomId = Long.parseLong(args[0]);
        MainActivity main = host.waitForTop(MainActivity.class, 5000);
        ListView list = ((RoomListView) main.findViewById(R.id.rlv_list)).getListView();
        View row = host.waitFor("the talk in the list", 10000, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list);
                if (list.getAdapter().getItemId(i) == roomId && Host.texts(view).contains(args[1])) {
                    return view;
                }
            }
            return null;
        });
        return ((TextView) row.findViewById(R.id.tv_chat_room_unread)).getText() + " unread, " + (notified(host, args[1]) ? "notified" : "not notified");
    }

    /** Bob, in the room: the received file's bubble downloads it into the file box (through the file viewer). */
    public static String download(Host host, String... args) {
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 5000);
        long chatId = ChatMsgDataHandler.getLastChatId(host.app, roomId(room));
        bubbleAction(host, host.waitFor("the file", 10000, () -> shownRow(room, args[0])), args[0], "Download");
        host.waitFor("the file downloaded", 15000, () -> kr.pelvomex.k_messenger.util.CommonUtils.isFileInFileBoxDirectory(host.app, chatId));
        while (!(host.top() instanceof ChatRoomActivity)) {
            host.back();
        }
        return "downloaded";
    }

    /** The names of the room's members as bob's app stores them. */
    public static String members(Host host, String... args) {
        List<String> names = new ArrayList<>();
        host.waitFor("the leave", 10000, () -> {
            names.clear();
            for (MemberInfo member : ChatUtils.getMemberInfoList(ChatRoomDataHandler.getRoomMembers(host.app, Long.parseLong(args[0])))) {
                names.add(member.getMemberName());
            }
            return names.size() == 2;
        });
        return String.join(", ", names);
    }

    /** Bob, in the room: "" once the text shows. */
    public static String roomShows(Host host, String... args) {
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 5000);
        return host.waitFor("the text", 10000, () -> rowTexts(room).contains(args[0])) ? "" : "missing";
    }

    /** Bob, in the room: the long text whose digest shows opens whole in the text viewer. */
    public static String readLong(Host host, String... args) {
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 5000);
        host.waitFor("the digest", 10000, () -> shownRow(room, args[0]) != null);
        shownRow(room, args[0]).findViewById(R.id.ll_detail_msg_container).performClick();
        TextViewerActivity viewer = host.waitForTop(TextViewerActivity.class, 5000);
        TextView body = viewer.findViewById(R.id.tv_body);
        host.waitFor("the long text", 10000, () -> body.getText().length() > 0);
        String result = body.getText().toString().startsWith(args[0]) && body.getText().length() == Integer.parseInt(args[1]) ? "read whole" : "cut: " + body.getText();
        host.back();
        host.waitForTop(ChatRoomActivity.class, 5000);
        return result;
    }

    private static long roomId(ChatRoomActivity room) {
        return room.getIntent().getLongExtra("roomId", 0);
    }

    /** Chats tab, new chat, the members ticked in the picker, start (secret) chat: the new room's screen. */
    public static ChatRoomActivity newRoom(Host host, MainActivity main, boolean secret, String... names) {
        CustomViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        host.run(300);
        shadowOf(main).clickMenuItem(R.id.action_btn_new_chat);
        pickMembers(host, secret ? R.id.btn_start_secret_chat : R.id.btn_start_chat, names);
        return host.waitForTop(ChatRoomActivity.class, 10000);
    }

    /** Ticks the members in the member picker on top and taps the button. */
    private static void pickMembers(Host host, int button, String... names) {
        SelectMemberActivity select = host.waitForTop(SelectMemberActivity.class, 5000);
        TreeViewList tree = host.waitFor("the member tree", 10000, () -> {
            TreeViewList list = select.findViewById(R.id.treeViewList);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1 ? list : null;
        });
        for (String name : names) {
            ListAdapter adapter = tree.getAdapter();
            int found = -1;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof Member && name.equals(((Member) adapter.getItem(i)).getName())) {
                    found = i;
                }
            }
            assertTrue("no " + name + " in the picker", found >= 0);
            tree.performItemClick(adapter.getView(found, null, tree), found, adapter.getItemId(found));
            host.pump();
        }
        select.findViewById(button).performClick();
    }

    public static void say(Host host, ChatRoomActivity room, String text) {
        ((EditText) room.findViewById(R.id.et_chat_msg)).setText(text);
        room.findViewById(R.id.btn_chat_send).performClick();
        host.pump();
    }

    /** The sticker button, the first pack, the sticker at the position. */
    private static void sendSticker(Host host, ChatRoomActivity room, int position) {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        room.findViewById(R.id.btn_chat_sticker).performClick();
        host.waitFor("the sticker packs", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        GridView stickers = host.waitFor("the pack's stickers", 10000, () -> firstOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class));
        ImageView sticker = (ImageView) stickers.getAdapter().getView(position, null, stickers);
        assertNotNull("the pack's sticker image", sticker.getDrawable());
        stickers.performItemClick(sticker, position, stickers.getAdapter().getItemId(position));
        host.pump();
    }

    /** The failed row's resend button, then "Resend". */
    private static void resend(Host host, View row) {
        View fail = row.findViewById(R.id.ib_send_fail);
        assertEquals(View.VISIBLE, fail.getVisibility());
        fail.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** The room's rows still being sent. */
    public static int pending(Host host, long roomId) {
        try (android.database.Cursor c = host.app.getContentResolver().query(kr.pelvomex.k_messenger.db.provider.CoolChatProvider.ChatMsgTable.CONTENT_URI,
                null, "roomId = ? AND (isSending = 1 OR type < 0)", new String[] {String.valueOf(roomId)}, null)) {
            return c.getCount();
        }
    }

    /** The room's unread count as stored for the room list. */
    public static int unread(Host host, long roomId) {
        for (kr.pelvomex.k_messenger.model.response.Chat.Room room : ChatRoomDataHandler.getAllRoom(host.app)) {
            if (room.getRoom() == roomId) {
                return room.getUnread();
            }
        }
        return -1;
    }

    /** Whether a notification shows the text. */
    public static boolean notified(Host host, String text) {
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            CharSequence shown = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (shown != null && shown.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The row on screen that shows the text, or null. */
    public static View shownRow(ChatRoomActivity room, String text) {
        ListView list = room.findViewById(R.id.lv_chat_msg);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View stickerRow(ChatRoomActivity room) {
        ListView list = room.findViewById(R.id.lv_chat_msg);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.lv_sticker) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Long-presses the bubble that shows the text and taps the action. */
    public static void bubbleAction(Host host, View row, String text, String action) {
        View bubble = null;
        for (View view : row.getTouchables()) {
            bubble = view.isLongClickable() && Host.texts(view).contains(text) ? view : bubble;
        }
        bubble.performLongClick();
        host.pump();
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bubble_action);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            View item = actions.getAdapter().getView(i, null, actions);
            if (Host.texts(item).contains(action)) {
                actions.performItemClick(item, i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + action + " in " + Host.texts(actions));
    }

    /** The texts of the given view in each row of the latest dialog's list. */
    public static List<String> dialogListTexts(int id) {
        ListView list = firstOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The texts of the room's rows, as the list draws them. */
    public static List<String> rowTexts(ChatRoomActivity room) {
        ListView list = room.findViewById(R.id.lv_chat_msg);
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            texts.addAll(Host.texts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    private static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstOf(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
