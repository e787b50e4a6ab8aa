/*
 * Drives the main screen's chat tab through the UI: each test launches the app in a Host, logs in,
 * opens the chat tab, then creates, searches, mutes, leaves or receives rooms and checks both the
 * list rows and what ChatRoomDataHandler stored. The static helpers turn taps into single calls:
 * tab switches pages, pick chooses members in the tree, newChat returns the id of the room that
 * opened, and position, row and text read the list's adapter. Results are awaited with waitFor,
 * pump and run because the service and screens update only after each step. openRoom and say are
 * public so that a logged-in Peer can run them by name through call, which passes and returns
 * strings.
 */
package kr.pelvomex.k_messenger.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.Peer;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.SelectMemberActivity;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.service.ChattingService;
import pl.polidea.treeview.TreeViewList;
import stubs.Directory;

/** The chat tab of the main screen and its tabs, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other app-start tests, whose stand-ins it shares
public class ChatListJobsTest {

    /**
     * Member keys in the company's directory; pick finds them by Member.getKey in the tree, and
     * the peer calls pass them as strings.
     */
    static final long ALICE = 101, BOB = 102, CAROL = 103, MINSU = 104, SEOYEON = 105;

    /**
     * Launches the app, logs in with the user name plus "1234" as the password, and returns only
     * after ChattingService reports its auth success, so chat actions that follow have a session.
     */
    static MainActivity logIn(Host host, String user) {
        host.launch();
        MainActivity main = StartApp.logIn(host, StartApp.COMPANY, user, user + "1234");
        host.waitFor("the chat session", 20000, () -> host.service(ChattingService.class).isAuthSuccess());
        return main;
    }

    /** Taps the main screen's tab and returns that page's fragment. */
    public static <T> T tab(Host host, MainActivity main, int index, Class<T> type) {
        ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(index).performClick();
        // Gives the page switch 300 ms, then looks the page up by the tag FragmentPagerAdapter
        // gives its fragments, built from the pager id and the index.
        host.run(300);
        assertEquals(index, main.getViewPager().getCurrentItem());
        return type.cast(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index));
    }

    /** Picks the members in SelectMemberActivity's tree and taps the given start button. */
    static void pick(SelectMemberActivity select, int button, long... keys) {
        TreeViewList tree = select.findViewById(R.id.treeViewList);
        for (long key : keys) {
            ListAdapter adapter = tree.getAdapter();
            // -1 until found; the scan stops at the first Member row whose key matches, so the
            // tree's order does not matter.
            int position = -1;
            for (int i = 0; i < adapter.getCount() && position < 0; i++) {
                Object item = adapter.getItem(i);
                if (item instanceof Member && ((Member) item).getKey() == key) {
                    position = i;
                }
            }
            // A missing member fails here, naming its key, instead of passing -1 to the click.
            assertTrue("member " + key + " in the tree", position >= 0);
            // The row view is built from the adapter to hand to performItemClick, which runs the
            // tree's item-click listener.
            tree.performItemClick(adapter.getView(position, null, tree), position, adapter.getItemId(position));
        }
        // The start button is tapped only after all members are picked, so the room opens with
        // every key given.
        select.findViewById(button).performClick();
    }

    /** New chat from the chat tab with the members; returns the room that opened, after going back to the list. */
    static long newChat(Host host, MainActivity main, int button, long... keys) {
        // Opens the picker from the action bar menu, picks, waits up to 10 s for the room screen
        // and reads its roomId extra, which is 0 if absent.
        shadowOf(main).clickMenuItem(R.id.action_btn_new_chat);
        host.pump();
        pick(host.waitForTop(SelectMemberActivity.class, 5000), button, keys);
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 10000);
        long roomId = room.getIntent().getLongExtra("roomId", 0);
        // Goes back and waits for MainActivity on top, so the caller continues on the list.
        host.back();
        host.waitForTop(MainActivity.class, 5000);
        return roomId;
    }

    public static ListView list(ChatListFragment chats) {
        return chats.rlvList.getListView();
    }

    static int position(ListView list, long roomId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Relies on the adapter giving each row its room id as the item id, the same id the
            // clicks in these tests pass.
            if (list.getAdapter().getItemId(i) == roomId) {
                return i;
            }
        }
        // -1 means the room is not listed; row and waitForPosition both turn it into null.
        return -1;
    }

    /** The position of the room in the list, once it is listed. */
    public static int waitForPosition(Host host, ListView list, long roomId, long timeoutMillis) {
        return host.waitFor("the room in the list", timeoutMillis, () -> {
            int position = position(list, roomId);
            // Maps -1 to null, the same result row gives for a missing room in the other waits.
            return position < 0 ? null : position;
        });
    }

    /** The row of the room in the list, or null. */
    static View row(ListView list, long roomId) {
        int position = position(list, roomId);
        // Builds a new row view from the adapter instead of reading a child of the list, so it
        // works for rows that are not laid out on screen.
        return position < 0 ? null : list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static AlertDialog longPress(Host host, ListView list, long roomId) {
        int position = position(list, roomId);
        // Calls the long-click listener directly with a newly built row; after the pump the latest
        // dialog is the menu that listener showed.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, roomId), position, roomId);
        host.pump();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm(Host host) {
        // Taps the positive button of whichever dialog came last, which here is the confirmation
        // just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    @Test
    public void newChatAndSecretChat() throws Exception {
        // Read before the try so that the finally block can restore the company's flag even if the
        // test fails.
        Directory.Company company = Host.standIns().directory.company(StartApp.COMPANY);
        try (Host host = new Host()) {
            MainActivity main = logIn(host, "alice");
            ChatListFragment chats = tab(host, main, MainActivity.TAB_INDEX_CHAT, ChatListFragment.class);
            assertEquals("Chats", main.getSupportActionBar().getTitle());

            long chat = newChat(host, main, R.id.btn_start_chat, BOB);
            // The plain start button stores room type 1 and the secret one type 2, as the two
            // assertions show.
            assertEquals(1, ChatRoomDataHandler.getRoomType(main, chat));
            assertEquals("back from the new room on the chat tab", MainActivity.TAB_INDEX_CHAT, main.getViewPager().getCurrentItem());
            long secret = newChat(host, main, R.id.btn_start_secret_chat, BOB);
            // The same single member yields a second, separate room when started as a secret chat.
            assertTrue(secret != chat);
            assertEquals(2, ChatRoomDataHandler.getRoomType(main, secret));
            host.waitFor("both rooms listed", 5000, () -> row(list(chats), chat) != null && row(list(chats), secret) != null);

            // the server stops allowing secret chats: the service renewal (3031) reads it again
            company.useSecretChat = false;
            Host.standIns().chat.push(ALICE, 3031, null);
            host.waitFor("secret chat turned off", 5000,
                    () -> !kr.pelvomex.k_messenger.storage.GlobalSharedPreference.isSecretChat(main));
            shadowOf(main).clickMenuItem(R.id.action_btn_new_chat);
            host.pump();
            SelectMemberActivity select = host.waitForTop(SelectMemberActivity.class, 5000);
            // With secret chat off, the picker hides both the secret start button and the
            // add-receiver button.
            assertEquals(View.GONE, select.findViewById(R.id.btn_start_secret_chat).getVisibility());
            assertEquals(View.GONE, select.findViewById(R.id.btn_add_msg_receiver).getVisibility());
        } finally {
            // Restores the shared company flag, so later tests on the same company find secret
            // chat allowed again.
            company.useSecretChat = true;
        }
    }

    @Test
    public void searchRoomsByNameOrMember() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = logIn(host, "alice");
            ChatListFragment chats = tab(host, main, MainActivity.TAB_INDEX_CHAT, ChatListFragment.class);
            // The named room has CAROL and MINSU, the other BOB and SEOYEON, so both the name and
            // the member search can match one room but not the other.
            long named = newChat(host, main, R.id.btn_start_chat, CAROL, MINSU);
            long other = newChat(host, main, R.id.btn_start_chat, BOB, SEOYEON);
            // nanoTime makes the full name unique to this run, while its first 12 characters are
            // only "Weekly sync ".
            String name = "Weekly sync " + System.nanoTime();
            host.service(ChattingService.class).requestUsrRoomNameChange(named, name);
            // The rename goes through the service, so the test waits until the handler reads the
            // new name back before searching.
            host.waitFor("the room's name", 5000, () -> name.equals(ChatRoomDataHandler.getRoomName(main, named)));
            ListView results = chats.rlvSearchList.getListView();

            // Only a prefix of the name is typed, so the search must match part of a name and not
            // only the whole of it.
            chats.cetSearchChatRoom.setText(name.substring(0, 12));
            host.pump();
            // Typing a keyword swaps the visible list for the search results.
            assertEquals(View.VISIBLE, chats.rlvSearchList.getVisibility());
            assertEquals(View.GONE, chats.rlvList.getVisibility());
            assertEquals(name, text(row(results, named), R.id.tv_chat_room_name));
            assertNull(row(results, other));

            // A member-name keyword that matches the named room's members but none of the other
            // room's.
            chats.cetSearchChatRoom.setText("민수");
            host.pump();
            assertTrue(row(results, named) != null);
            assertNull(row(results, other));
            // a tap on a search result opens that room
            int position = position(results, named);
            results.performItemClick(row(results, named), position, named);
            host.pump();
            assertEquals(named, host.waitForTop(ChatRoomActivity.class, 5000).getIntent().getLongExtra("roomId", 0));
            host.back();

            // Clearing the keyword brings the full list back and hides the results.
            chats.cetSearchChatRoom.setText("");
            host.pump();
            assertEquals(View.VISIBLE, chats.rlvList.getVisibility());
            assertEquals(View.GONE, chats.rlvSearchList.getVisibility());
        }
    }

    @Test
    public void roomLongPressMenu() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = logIn(host, "alice");
            ChatListFragment chats = tab(host, main, MainActivity.TAB_INDEX_CHAT, ChatListFragment.class);
            long room = newChat(host, main, R.id.btn_start_chat, CAROL);
            // waitFor ends once row returns a view rather than null.
            host.waitFor("the room listed", 5000, () -> row(list(chats), room));

            AlertDialog menu = longPress(host, list(chats), room);
            // The menu's order is fixed; clickOnItem below uses index 0 to open, 1 for a secret
            // chat, 2 for notifications and 3 to leave.
            assertEquals(Arrays.asList("Open chat", "Start a secret chat", "Turn notifications off", "Leave chat room"),
                    texts(shadowOf(menu).getItems()));
            // Item 2 turns notifications off, which is stored as 0 and shown by the row's
            // notification-off icon.
            shadowOf(menu).clickOnItem(2);
            host.waitFor("notifications off", 5000, () -> ChatRoomDataHandler.getNotiAllow(main, room) == 0);
            host.waitFor("the row's notification-off icon", 5000,
                    () -> row(list(chats), room).findViewById(R.id.iv_chat_room_noti_off).getVisibility() == View.VISIBLE);
            // With notifications off the same menu item reads "Turn notifications on".
            assertEquals("Turn notifications on", shadowOf(longPress(host, list(chats), room)).getItems()[2].toString());
            // Dismissed so the next long press shows a fresh menu.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            shadowOf(longPress(host, list(chats), room)).clickOnItem(1);
            ChatRoomActivity secret = host.waitForTop(ChatRoomActivity.class, 10000);
            // A secret chat from the menu opens a new room of type 2, not room itself.
            assertEquals(2, secret.getIntent().getIntExtra("room_type", 0));
            assertTrue(secret.getIntent().getLongExtra("roomId", 0) != room);
            host.back();

            shadowOf(longPress(host, list(chats), room)).clickOnItem(0);
            assertEquals(room, host.waitForTop(ChatRoomActivity.class, 5000).getIntent().getLongExtra("roomId", 0));
            host.back();

            // Leaving asks for confirmation; only after it does the room leave both the list and
            // the store.
            shadowOf(longPress(host, list(chats), room)).clickOnItem(3);
            confirm(host);
            host.waitFor("the room gone from the list", 5000, () -> row(list(chats), room) == null);
            assertFalse(ChatRoomDataHandler.isRoomExist(main, room));
        }
    }

    @Test
    public void leaveSeveralRoomsInEditMode() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = logIn(host, "alice");
            ChatListFragment chats = tab(host, main, MainActivity.TAB_INDEX_CHAT, ChatListFragment.class);
            long first = newChat(host, main, R.id.btn_start_chat, MINSU, SEOYEON);
            // Same members as the first room but a separate room, so two rooms can be checked at
            // once.
            long second = newChat(host, main, R.id.btn_start_chat, MINSU, SEOYEON);
            long kept = newChat(host, main, R.id.btn_start_chat, SEOYEON);
            host.waitFor("the rooms listed", 5000, () -> row(list(chats), first) != null && row(list(chats), second) != null);

            // In edit mode a tap checks the row, as the checkbox assertion below shows, instead of
            // opening the room.
            shadowOf(main).clickMenuItem(R.id.action_btn_edit_chat);
            host.pump();
            for (long room : new long[] {first, second}) {
                list(chats).performItemClick(row(list(chats), room), position(list(chats), room), room);
            }
            assertTrue(((android.widget.CheckBox) row(list(chats), first).findViewById(R.id.cb_chat_room_check)).isChecked());
            shadowOf(main).clickMenuItem(R.id.action_btn_delete_chat);
            host.pump();
            confirm(host);
            // Both checked rooms must leave the list and the store, while the unchecked one stays.
            host.waitFor("the checked rooms gone", 10000, () -> row(list(chats), first) == null && row(list(chats), second) == null);
            assertFalse(ChatRoomDataHandler.isRoomExist(main, first));
            assertFalse(ChatRoomDataHandler.isRoomExist(main, second));
            assertTrue(row(list(chats), kept) != null);
            // After deleting, the remaining row's checkbox is clear.
            assertFalse("nothing left checked",
                    ((android.widget.CheckBox) row(list(chats), kept).findViewById(R.id.cb_chat_room_check)).isChecked());
        }
    }

    /** Peer side: opens a new room with the given members from the chat tab and stays in it; returns its id. */
    public static String openRoom(Host host, String... members) {
        // A peer may still be inside a room from an earlier call, and the new chat menu is reached
        // from MainActivity.
        if (host.top() instanceof ChatRoomActivity) {
            host.back();
        }
        MainActivity main = host.waitForTop(MainActivity.class, 5000);
        tab(host, main, MainActivity.TAB_INDEX_CHAT, ChatListFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_btn_new_chat);
        host.pump();
        // Member keys arrive as strings through call, so they are parsed back to longs for pick.
        long[] keys = new long[members.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = Long.parseLong(members[i]);
        }
        pick(host.waitForTop(SelectMemberActivity.class, 5000), R.id.btn_start_chat, keys);
        // The room id goes back as a string, and the caller parses it back to a long.
        return String.valueOf(host.waitForTop(ChatRoomActivity.class, 10000).getIntent().getLongExtra("roomId", 0));
    }

    /** Peer side: says the text in the open room. */
    public static String say(Host host, String... text) {
        ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 5000);
        ((android.widget.EditText) room.findViewById(R.id.et_chat_msg)).setText(text[0]);
        room.findViewById(R.id.btn_chat_send).performClick();
        // Gives the send 500 ms; the empty return only satisfies call's string result.
        host.run(500);
        return "";
    }

    /** The resource of the tab's icon (the "new" icons mark unread items). */
    public static int tabIcon(MainActivity main, int index) {
        android.widget.ImageView tab = (android.widget.ImageView) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(index);
        // The resource the drawable was created from tells which icon the tab shows, with or
        // without the unread mark.
        return shadowOf(tab.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void roomListCountsAnotherMembersTalksAndOpensTheRoom() throws Exception {
        // A base-36 nonce keeps each talk text unique to this run, so title checks cannot match
        // older talks.
        String nonce = Long.toString(System.nanoTime(), 36);
        try (Peer bob = Peer.logIn(StartApp.COMPANY, "bob", "bob1234"); Host host = new Host()) {
            // Bob opens the room and talks before alice logs in, so alice first gets the room from
            // the server's room list.
            long room = Long.parseLong(bob.call(ChatListJobsTest.class, "openRoom", String.valueOf(ALICE), String.valueOf(CAROL)));
            bob.call(ChatListJobsTest.class, "say", "first " + nonce);

            // stored from the server's room list and listed with the last talk, its time and the unread count
            MainActivity main = logIn(host, "alice");
            ChatListFragment chats = tab(host, main, MainActivity.TAB_INDEX_CHAT, ChatListFragment.class);
            host.waitFor("the room listed", 10000, () -> row(list(chats), room));
            View row = row(list(chats), room);
            assertEquals("first " + nonce, text(row, R.id.tv_chat_room_title));
            assertEquals("1", text(row, R.id.tv_chat_room_unread));
            assertFalse(text(row, R.id.tv_chat_room_time).isEmpty());
            // An unread room puts the "new" icon on the chat tab.
            assertEquals(R.drawable.btn_m_chat_new, tabIcon(main, MainActivity.TAB_INDEX_CHAT));

            // a talk that arrives while the user is on the list counts as unread
            bob.call(ChatListJobsTest.class, "say", "second " + nonce);
            host.waitFor("the second talk", 10000, () -> text(row(list(chats), room), R.id.tv_chat_room_title).equals("second " + nonce));
            // The second talk arrives while the list is open, so unread goes from 1 to 2.
            assertEquals("2", text(row(list(chats), room), R.id.tv_chat_room_unread));

            // opening the room reads it: back on the list, nothing is unread
            list(chats).performItemClick(row(list(chats), room), position(list(chats), room), room);
            host.pump();
            ChatRoomActivity opened = host.waitForTop(ChatRoomActivity.class, 5000);
            assertEquals(room, opened.getIntent().getLongExtra("roomId", 0));
            assertEquals(1, opened.getIntent().getIntExtra("room_type", 0));
            // Opening the room reads it, so the stored unread total reaches 0.
            host.waitFor("the room read", 10000, () -> ChatRoomDataHandler.getAllRoomUnreadCount(main) == 0);
            host.back();
            // Back on the list, the tab loses its mark and the row hides its unread count.
            host.waitFor("the badge gone", 5000, () -> tabIcon(main, MainActivity.TAB_INDEX_CHAT) == R.drawable.btn_m_chat);
            assertEquals(View.GONE, row(list(chats), room).findViewById(R.id.tv_chat_room_unread).getVisibility());

            bob.call(ChatListJobsTest.class, "say", "third " + nonce);
            host.waitFor("the third talk counted", 10000,
                    () -> tabIcon(main, MainActivity.TAB_INDEX_CHAT) == R.drawable.btn_m_chat_new);
            // A talk after reading counts from zero again: the tab is marked and the row shows 1.
            assertEquals("1", text(row(list(chats), room), R.id.tv_chat_room_unread));

            // a talk with a percent sign is notified, stored and listed like any other
            bob.call(ChatListJobsTest.class, "say", "50% off " + nonce);
            host.waitFor("the talk with a percent sign", 10000, () -> text(row(list(chats), room), R.id.tv_chat_room_title).equals("50% off " + nonce));

            // a room that another member makes while the user is online comes with its first talk
            long other = Long.parseLong(bob.call(ChatListJobsTest.class, "openRoom", String.valueOf(ALICE), String.valueOf(MINSU)));
            bob.call(ChatListJobsTest.class, "say", "new room " + nonce);
            host.waitFor("the new room listed", 10000, () -> row(list(chats), other));
            assertEquals("new room " + nonce, text(row(list(chats), other), R.id.tv_chat_room_title));
            assertEquals("1", text(row(list(chats), other), R.id.tv_chat_room_unread));
        }
    }

    static List<String> texts(CharSequence[] items) {
        // Turns the dialog's CharSequence items into strings so the list can be compared with
        // assertEquals.
        List<String> texts = new ArrayList<>();
        for (CharSequence item : items) {
            texts.add(item.toString());
        }
        return texts;
    }
}
