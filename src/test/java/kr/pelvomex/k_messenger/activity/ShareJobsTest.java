/*
 * Drives the whole app through a Host: logging in, launching share intents, choosing a room or a
 * member in ShareContentsActivity, and waiting for the chat room and the message. Waits are polls
 * through host.waitFor with a label and a timeout in milliseconds. waitForFileTalk, shareIntoRoom
 * and sentFileBubble are public so other tests can reuse them. The export test goes from the
 * room's menu to its settings screen and checks both the mailed file and the file saved to
 * storage.
 */
package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.fragment.ChatListFragment;
import kr.pelvomex.k_messenger.fragment.ChatListJobsTest;
import kr.pelvomex.k_messenger.fragment.GroupMapFragment;
import kr.pelvomex.k_messenger.gcm.PushJobsTest;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.ui.widget.listview.RoomListView;
import kr.pelvomex.k_messenger.util.ChatUtils;
import pl.polidea.treeview.TreeViewList;

/**
 * Sharing into a chat from another app, a chat's file out to other apps and a chat exported to a text
 * file, from the app's start against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * Returns the first attached fragment of the given type. When there is none it fails the test
     * with an AssertionError rather than returning null.
     */
    private static <T extends Fragment> T fragment(ShareContentsActivity share, Class<T> type) {
        for (Fragment f : share.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the room holds the text as the server answered it (no pending temp row left). */
    private static void waitForTalk(Host host, long room, String text) {
        host.waitFor("the talk on the server", 10000, () -> {
            // The cursor is closed on every poll. Zero temp rows is checked first, so a text that
            // is still pending does not count as delivered.
            try (Cursor temp = ChatMsgDataHandler.getTempMsgs(host.app, room)) {
                return temp.getCount() == 0 && ChatMsgDataHandler.getChatMsgsByRoomId(host.app, room).contains(text);
            }
        });
    }

    /** Waits until the room's talk of the file carries the file server's id (the upload ended); returns its chat id. */
    public static long waitForFileTalk(Host host, long room, String name) {
        // The lambda returns null until a matching row is found, then returns that row's chatId,
        // which becomes the result.
        return host.waitFor("the file talk", 10000, () -> {
            try (Cursor c = host.app.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null,
                    "roomId = ?", new String[] {String.valueOf(room)}, null)) {
                while (c.moveToNext()) {
                    // Rows whose msg does not parse to a file message come back null and are
                    // skipped.
                    FileMsg file = ChatUtils.parseToFileMsg(c.getString(c.getColumnIndexOrThrow("msg")));
                    if (file != null && name.equals(file.getName()) && file.getId() > 0) {
                        return c.getLong(c.getColumnIndexOrThrow("chatId"));
                    }
                }
                return null;
            }
        });
    }

    /** Another app's share, sent to the room chosen in the share screen's room tab; returns the room screen. */
    public static ChatRoomActivity shareIntoRoom(Host host, Intent send, long room) {
        host.launch(send);
        ShareContentsActivity share = host.waitForTop(ShareContentsActivity.class, 5000);
        ((ViewPager) share.findViewById(R.id.pager)).setCurrentItem(1);
        View rooms = fragment(share, ChatListFragment.class).getView();
        ListView list = ((RoomListView) rooms.findViewById(R.id.rlv_list)).getListView();
        // The item is clicked with the room id as its id, which selects the room before the
        // start-chat button is pressed.
        int position = ChatListJobsTest.waitForPosition(host, list, room, 5000);
        list.performItemClick(null, position, room);
        rooms.findViewById(R.id.btn_start_chat).performClick();
        return host.waitForTop(ChatRoomActivity.class, 5000);
    }

    @Test
    public void textFromAnotherAppIsSentIntoAChosenRoom() throws Exception {
        try (Host host = new Host()) {
            PushJobsTest.logIn(host);
            long room = PushJobsTest.newRoomWithBob(host);
            // A random suffix makes the text match only this test's message.
            String text = "shared " + UUID.randomUUID();
            ChatRoomActivity chatRoom = shareIntoRoom(host, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), room);
            // The room screen must have opened for the room that was picked.
            assertEquals(room, chatRoom.getIntent().getLongExtra("roomId", 0));
            waitForTalk(host, room, text);
        }
    }

    @Test
    public void fileFromAnotherAppGoesToAChosenMemberAndOnToOtherApps() throws Exception {
        try (Host host = new Host()) {
            PushJobsTest.logIn(host);
            // A random file name means waitForFileTalk and sentFileBubble match only this run's
            // file, even in a room that already holds earlier files.
            File file = new File(host.app.getExternalCacheDir(), "minutes-" + UUID.randomUUID() + ".txt");
            Files.write(file.toPath(), "minutes".getBytes(StandardCharsets.UTF_8));
            host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
            ShareContentsActivity share = host.waitForTop(ShareContentsActivity.class, 5000);

            // to member: bob ticked in the organisation tree
            GroupMapFragment members = fragment(share, GroupMapFragment.class);
            TreeViewList tree = members.getView().findViewById(R.id.treeViewList);
            long bob = PushJobsTest.member("bob").mKey;
            ListAdapter adapter = tree.getAdapter();
            // Only rows that are Member objects with bob's key are clicked; group rows are
            // skipped.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof Member && ((Member) adapter.getItem(i)).getKey() == bob) {
                    tree.performItemClick(adapter.getView(i, null, tree), i, adapter.getItemId(i));
                }
            }
            members.getView().findViewById(R.id.btn_start_chat).performClick();

            ChatRoomActivity chatRoom = host.waitForTop(ChatRoomActivity.class, 5000);
            long room = chatRoom.getIntent().getLongExtra("roomId", 0);
            // The new room must hold exactly two members.
            assertTrue(ChatUtils.getMemberInfoList(chatRoom.getIntent().getStringExtra("members")).size() == 2);
            waitForFileTalk(host, room, file.getName());

            // on to other apps: a mail app is installed; the bubble's share, "to other apps"
            ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
            // Registers an activity with a SEND filter for any MIME type, so the chooser has a
            // target to offer.
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(mail);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(mail, filter);
            View bubble = host.waitFor("the file bubble", 5000, () -> sentFileBubble(chatRoom.getWindow().getDecorView(), file.getName()));
            bubble.performLongClick();
            ListView actions = host.waitFor("the bubble's menu", 2000, () -> ShadowAlertDialog.getLatestDialog().findViewById(R.id.lv_bubble_action));
            // Builds each menu row and clicks the one whose title equals the share action's
            // string.
            for (int i = 0; i < actions.getAdapter().getCount(); i++) {
                View item = actions.getAdapter().getView(i, null, actions);
                if (item.<android.widget.TextView>findViewById(R.id.tv_title_bubble_action).getText().toString().equals(host.app.getString(R.string.bubble_action_share))) {
                    actions.performItemClick(item, i, i);
                }
            }
            host.pump();
            // Item 1 of the dialog that follows is "to other apps"; the pump lets the click run
            // before the launched intents are read.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            host.pump();

            // The newest intent launched outside the app must be the chooser.
            Intent chooser = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The wrapped intent must be addressed to the registered package and carry the path of
            // the original file.
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("com.example.mail", target.getPackage());
            assertEquals(file.getPath(), ((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        }
    }

    /** The bubble of a sent file once the room shows it as sent (the sending row has no bubble menu). */
    /** The bubble of the sent file of that name (the stand-in hands out the same 1:1 room to every test). */
    public static View sentFileBubble(View view, String fileName) {
        // Matches only a container that is visible and long-clickable and whose file name equals
        // the given name. contentEquals compares the CharSequence from getText directly.
        if (view.getId() == R.id.ll_send_file_container && view.getVisibility() == View.VISIBLE && view.isLongClickable()
                && fileName.contentEquals(((android.widget.TextView) view.findViewById(R.id.tv_send_file_name)).getText())) {
            return view;
        }
        // Searches depth-first and returns the first match in child order, or null when no view
        // matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = sentFileBubble(((ViewGroup) view).getChildAt(i), fileName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void chatIsExportedByMailAndToStorage() throws Exception {
        try (Host host = new Host()) {
            PushJobsTest.logIn(host);
            ChatRoomActivity chatRoom = PushJobsTest.enterNewRoomWithBob(host);
            long room = chatRoom.getIntent().getLongExtra("roomId", 0);
            String text = "minutes " + UUID.randomUUID();
            ((EditText) chatRoom.findViewById(R.id.et_chat_msg)).setText(text);
            chatRoom.findViewById(R.id.btn_chat_send).performClick();
            waitForTalk(host, room, text);
            // Each exported line is expected as the sender's name, " : ", then the text.
            String line = PushJobsTest.member("alice").name + " : " + text;

            shadowOf(chatRoom).clickMenuItem(R.id.action_btn_room_setting);
            ChatRoomSettingActivity settings = host.waitForTop(ChatRoomSettingActivity.class, 5000);
            // Timestamps taken before and after the export bracket the time in the file name.
            // Fixed-width 14-digit strings in this pattern sort in the same order as the times, so
            // compareTo is enough.
            String before = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            settings.findViewById(R.id.rl_export_chat).performClick();
            // Item 0 is mail; the file is found through the EXTRA_INTENT of the last launched
            // intent.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            host.pump();
            Intent mail = host.outside.get(host.outside.size() - 1).intent.getParcelableExtra(Intent.EXTRA_INTENT);
            File mailed = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            assertTrue(new String(Files.readAllBytes(mailed.toPath()), StandardCharsets.UTF_8).contains(line));

            settings.findViewById(R.id.rl_export_chat).performClick();
            // Item 1 saves to storage and must confirm with the success toast.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            host.pump();
            assertEquals(host.app.getString(R.string.chat_export_sdcard_success), ShadowToast.getTextOfLatestToast());
            File[] saved = new File(Environment.getExternalStorageDirectory(), "K-Messenger").listFiles();
            // Exactly one file must be in the K-Messenger folder, the one just saved.
            assertEquals(1, saved.length);
            assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).contains(line));
            String after = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            for (File file : new File[] {mailed, saved[0]}) {
                // Keeps the 14 digits between the last underscore and ".txt". A name that does not
                // match is left whole and then fails the range check.
                String time = file.getName().replaceAll(".*_(\\d{14})\\.txt", "$1");
                assertTrue(file.getName() + " is named with the 24-hour time", time.compareTo(before) >= 0 && time.compareTo(after) <= 0);
            }
        }
    }
}
