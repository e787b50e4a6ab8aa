/*
 * Checks the memo tab of the main screen. A Peer logged in as bob for the whole class sends memos
 * to ALICE by running sendMemo in his own app. ALICE then logs in within a Host, opens the tab
 * with memoTab and compares the rows that rows builds from the list's adapter. Titles carry a
 * base-36 nanoTime nonce, so memos left in the same inbox by other tests or runs don't match.
 * writeMemo serves both sides: it opens the writer as the profile card does, fills in title and
 * content, sends, and waits for the main screen.
 */
package kr.pelvomex.k_messenger.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.Peer;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.MessageWriteActivity;

/** The memo tab of the main screen, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other app-start tests, whose stand-ins it shares
public class MemoListJobsTest {

    /**
     * Member keys of the three accounts that memos pass between.
     */
    static final long ALICE = 101, BOB = 102, CAROL = 103;

    /** Writes and sends a memo as the profile card's "send a memo" opens the writer; back on the main screen after. */
    static void writeMemo(Host host, MainActivity main, String title, String content, long... receivers) {
        // receivers is a long array extra, the same form the profile card passes.
        main.startActivity(new Intent(main, MessageWriteActivity.class).putExtra("receivers", receivers));
        MessageWriteActivity write = host.waitForTop(MessageWriteActivity.class, 5000);
        ((EditText) write.findViewById(R.id.message_write_et_title)).setText(title);
        ((EditText) write.findViewById(R.id.message_write_et_content)).setText(content);
        // Sending is the writer's menu item; the main screen is then waited for, up to 10000 ms.
        shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
        host.waitForTop(MainActivity.class, 10000);
        // pump lets the list update after the send.
        host.pump();
    }

    /** The rows of the memo list: member name, title, and "unread" when the unread marks show. */
    static List<String> rows(MessageListFragment memos) {
        // Each row is built fresh with getView(i, null, list), so rows off screen count too; a
        // null adapter gives an empty list.
        ListView list = memos.mMsgListView.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.tv_msg_list_title);
            // A row counts as unread only when the unread icon is visible and the title is bold;
            // either one alone is not enough.
            boolean unread = row.findViewById(R.id.iv_icon_unread).getVisibility() == View.VISIBLE
                    && title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
            // For example "Bob Lee: Budget k3x9 (unread)" for an unread received memo; in the sent
            // list the name is the recipient's.
            rows.add(((TextView) row.findViewById(R.id.tv_msg_list_member_name)).getText() + ": " + title.getText()
                    + (unread ? " (unread)" : ""));
        }
        return rows;
    }

    /** Bob, logged in on another device for the tests of this class. */
    private static Peer bob;

    /**
     * bob logs in once for all tests of the class and is closed after them.
     */
    @BeforeClass
    public static void bobLogsIn() throws Exception {
        bob = Peer.logIn(StartApp.COMPANY, "bob", "bob1234");
    }

    @AfterClass
    public static void bobLeaves() throws Exception {
        bob.close();
    }

    /** Peer side: writes a memo to the member (key) with the title and content. */
    public static String sendMemo(Host host, String... memo) {
        writeMemo(host, host.waitForTop(MainActivity.class, 5000), memo[1], memo[2], Long.parseLong(memo[0]));
        return "";
    }

    static MessageListFragment memoTab(Host host, MainActivity main) {
        return ChatListJobsTest.tab(host, main, MainActivity.TAB_INDEX_MESSAGE, MessageListFragment.class);
    }

    @Test
    public void memoListDownloadsReceivedMemosAndListsSentOnes() throws Exception {
        // A base-36 nanoTime tag keeps this run's titles apart from earlier ones.
        String nonce = Long.toString(System.nanoTime(), 36);
        bob.call(MemoListJobsTest.class, "sendMemo", String.valueOf(ALICE), "Budget " + nonce, "Numbers for the budget.");
        try (Host host = new Host()) {
            MainActivity main = ChatListJobsTest.logIn(host, "alice");
            MessageListFragment memos = memoTab(host, main);
            assertEquals("Inbox", main.getSupportActionBar().getTitle());
            // The received memo must show in the inbox as unread.
            host.waitFor("the memo from bob downloaded", 10000, () -> rows(memos).contains("Bob Lee: Budget " + nonce + " (unread)"));
            // the tab's mark for unread memos is read again when the user comes back to the screen
            host.leaveAndReturn(500);
            assertEquals(R.drawable.btn_m_messege_new, ChatListJobsTest.tabIcon(main, MainActivity.TAB_INDEX_MESSAGE));

            // The reply to bob belongs in the sent list only, not in the inbox.
            writeMemo(host, main, "Answer " + nonce, "Looks fine.", BOB);
            assertTrue("a sent memo is not in the inbox", !rows(memos).toString().contains("Answer " + nonce));
            shadowOf(main).clickMenuItem(R.id.action_btn_sent_messagelist);
            host.pump();
            assertEquals("Sent messages", main.getSupportActionBar().getTitle());
            // The wait returns the rows once the sent memo is listed; they must not hold the
            // received memo.
            List<String> sent = host.waitFor("the sent memo listed", 5000,
                    () -> rows(memos).contains("Bob Lee: Answer " + nonce) ? rows(memos) : null);
            assertTrue("the received memo is not in the sent list", !sent.toString().contains("Budget " + nonce));
        }
    }

    /**
     * The search button gets only a touch-down event, not a click; host.run then gives the search
     * 700 ms.
     */
    static void searchBy(Host host, Button button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.run(700);
    }

    @Test
    public void searchMemosByTitleContentOrName() throws Exception {
        String nonce = Long.toString(System.nanoTime(), 36);
        bob.call(MemoListJobsTest.class, "sendMemo", String.valueOf(ALICE), "Trip " + nonce, "Train at nine " + nonce);
        bob.call(MemoListJobsTest.class, "sendMemo", String.valueOf(ALICE), "Lunch " + nonce, "Noodles");
        try (Host host = new Host()) {
            MainActivity main = ChatListJobsTest.logIn(host, "alice");
            MessageListFragment memos = memoTab(host, main);
            host.waitFor("both memos in the inbox", 10000, () -> rows(memos).toString().contains("Lunch " + nonce)
                    && rows(memos).toString().contains("Trip " + nonce));

            // The title search and then the content search each leave just the Trip memo, still
            // unread.
            memos.cetSearchMessage.setText("Trip " + nonce);
            searchBy(host, memos.mBtnSearchByTitle);
            assertEquals(Arrays.asList("Bob Lee: Trip " + nonce + " (unread)"), rows(memos));
            memos.cetSearchMessage.setText("nine " + nonce);
            searchBy(host, memos.mBtnSearchByContent);
            assertEquals(Arrays.asList("Bob Lee: Trip " + nonce + " (unread)"), rows(memos));
            // by name: the sender in the inbox, the recipients in the sent list
            memos.cetSearchMessage.setText("Bob Lee");
            // By name, both memos from the sender are listed.
            searchBy(host, memos.mBtnSearchByName);
            assertTrue(rows(memos).containsAll(Arrays.asList("Bob Lee: Trip " + nonce + " (unread)", "Bob Lee: Lunch " + nonce + " (unread)")));
            // Only the text changes here; after 700 ms no inbox memo matches, since none comes
            // from Carol.
            memos.cetSearchMessage.setText("Carol");
            host.run(700);
            assertEquals(0, rows(memos).size());

            // After a memo to CAROL, searching the sent list by "Carol" lists just that memo under
            // her name.
            writeMemo(host, main, "Answer " + nonce, "See you", CAROL);
            memos.cetSearchMessage.setText("");
            shadowOf(main).clickMenuItem(R.id.action_btn_sent_messagelist);
            memos.cetSearchMessage.setText("Carol");
            host.run(700);
            assertEquals(Arrays.asList("Carol Park: Answer " + nonce), rows(memos));
        }
    }
}
