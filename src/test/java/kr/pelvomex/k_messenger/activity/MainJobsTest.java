/*
 * Tests the main screen's server notice dialog and its notice-board tab in Robolectric, each
 * starting from a login through StartApp on a fresh Host. The notice tests find the dialog by
 * fragment tag through notice(). check() writes a stored key and date into GlobalSharedPreference
 * and reruns MainActivity's notice task, so one session can try several stored states. The board
 * test swaps the WebView's provider through recordPosts to capture what the page posts, then
 * replays those bodies over HTTP with post() to confirm the server accepts them. A test that
 * clears directory.serverNotice on the shared Host.standIns() puts it back in finally.
 */
package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.fragment.ChatListJobsTest;
import kr.pelvomex.k_messenger.fragment.CustomWebViewFragment;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import stubs.Directory;

/** The main screen's server notice pop-up and notice board tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other app-start tests, whose stand-ins it shares
public class MainJobsTest {

    /**
     * Member key of the logged-in user: it is the recipient of the pushed chat message and appears
     * as MemberIdentity=101 in the expected board post.
     */
    static final long ALICE = 101;

    /** Keeps what the WebView posts (Robolectric's WebView renders nothing and records no postUrl). */
    public static List<String[]> recordPosts(WebView web) {
        List<String[]> posts = new ArrayList<>();
        // WebView hands its calls to the provider in the private field mProvider; the original is
        // kept so that the proxy can forward every call it does not intercept.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        // WebViewProvider is loaded by name through the WebView class loader and is implemented
        // here by a dynamic proxy that replaces the real provider.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[] {ReflectionHelpers.loadClass(WebView.class.getClassLoader(), "android.webkit.WebViewProvider")},
                (proxy, method, args) -> {
                    // Only postUrl is caught: args[0] is the URL and args[1] the raw body bytes,
                    // decoded as UTF-8. Returning null skips the real provider, so the post is
                    // recorded but not sent.
                    if (method.getName().equals("postUrl")) {
                        posts.add(new String[] {(String) args[0], new String((byte[]) args[1], StandardCharsets.UTF_8)});
                        return null;
                    }
                    // Every other call goes unchanged to the original provider, so the WebView
                    // behaves as it did before.
                    return method.invoke(provider, args);
                }));
        // The list is filled later, as the page posts, so callers read it after each action rather
        // than here.
        return posts;
    }

    static Fragment notice(MainActivity main) {
        // Returns null when no dialog with this tag is attached; the tests use that to assert that
        // the notice was dismissed or was never shown.
        return main.getSupportFragmentManager().findFragmentByTag("serverNoticeFragment");
    }

    @Test
    public void serverNoticePopsUpUntilTheUserHidesItForTheDay() throws Exception {
        // The two Host blocks are two app starts in a row, so the "not today" choice has to
        // outlive the first one for the second assertion to hold.
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            Fragment dialog = host.waitFor("the server notice", 5000, () -> notice(main));
            assertEquals("Maintenance on Sunday", ((TextView) dialog.getView().findViewById(R.id.tv_server_notice_title)).getText().toString());
            ((CheckBox) dialog.getView().findViewById(R.id.cb_server_notice_not_today)).setChecked(true);
            dialog.getView().findViewById(R.id.btn_server_notice_close).performClick();
            host.pump();
            assertNull(notice(main));
        }
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            // Absence cannot be waited for, so the app gets 2 s to fetch and show a notice before
            // the test checks that none appeared.
            host.run(2000);
            assertNull("not again on the same day", notice(main));
        }
    }

    /** The notice check as MainActivity runs it on creation, against what was stored when the user hid it. */
    static Fragment check(Host host, MainActivity main, long storedKey, long storedDate) throws Exception {
        // The stored value is the JSON {"key": storedKey, "date": storedDate} that the app
        // compares against the server's notice.
        GlobalSharedPreference.setServerNoticeCheckedDate(main, new JSONObject().put("key", storedKey).put("date", storedDate).toString());
        // Runs on the thread pool, as the app does on creation, so host.run can let the task
        // finish and add its fragment.
        main.new CheckServerNoticeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        host.run(1500);
        Fragment shown = notice(main);
        // Any dialog shown is closed here; otherwise the next check would find the old fragment
        // under the same tag.
        if (shown != null) {
            shown.getView().findViewById(R.id.btn_server_notice_close).performClick();
            host.pump();
        }
        return shown;
    }

    @Test
    public void serverNoticeShowsOnlyKeysNotOlderThanTheHiddenOneOnAnotherDay() throws Exception {
        // The original notice is held so that finally can restore it on the shared directory after
        // the test sets it to null.
        Directory directory = Host.standIns().directory;
        Directory.ServerNotice serverNotice = directory.serverNotice;
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            host.waitFor("the server notice", 5000, () -> notice(main));
            // Closes the dialog shown at start-up, so the first check begins with no fragment
            // under the tag.
            notice(main).getView().findViewById(R.id.btn_server_notice_close).performClick();
            // 24 * 3600 * 1000 = 86,400,000 ms, that is, one day before Joda's current time.
            long yesterday = DateTimeUtils.currentTimeMillis() - 24 * 3600 * 1000L;

            assertTrue("the same key again on another day", check(host, main, 1, yesterday) != null);
            Calendar monthAgo = Calendar.getInstance();
            monthAgo.add(Calendar.MONTH, -1);
            assertTrue("the same day of another month", check(host, main, 1, monthAgo.getTimeInMillis()) != null);
            // With a stored key of 2, the server's notice counts as older than the hidden one and
            // stays hidden even on another day.
            assertNull("a key older than the hidden one", check(host, main, 2, yesterday));
            directory.serverNotice = null;
            // With serverNotice null, no dialog may appear, whatever is stored (here key 0 and
            // date 0).
            assertNull("no notice on the server", check(host, main, 0, 0));
        } finally {
            directory.serverNotice = serverNotice;
        }
    }

    /**
     * Sends a recorded form body as a real POST and returns "<status> <body>", for example "200
     * …", so that callers can check both parts.
     */
    static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // For codes of 400 or more, HttpURLConnection's getInputStream throws, so the error stream
        // is read instead.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void noticeBoardPostsTheMembersIdentity() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            // The board posts depend on the chat session state, so the test waits for chat
            // authentication before opening the tab.
            host.waitFor("the chat session", 20000, () -> host.service(ChattingService.class).isAuthSuccess());
            ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(MainActivity.TAB_INDEX_NOTICE).performClick();
            host.pump();
            assertEquals("Notices", main.getSupportActionBar().getTitle());
            // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>"
            // form, which finds the page fragment without going through the adapter.
            CustomWebViewFragment board = (CustomWebViewFragment) main.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + MainActivity.TAB_INDEX_NOTICE);
            // Posts made before the provider is swapped are not captured, so posts.get(0) is the
            // first post after this line.
            List<String[]> posts = recordPosts(board.getView().findViewById(R.id.wv));
            String page = GlobalSharedPreference.getWebServerUrl(main) + "/manage/notice/mobileList";

            // a company notice (3024) marks the tab; coming back to the screen clears the mark and posts the page again:
            // after the chat connection was dropped (2 s after leaving) with the member's key, company and password digest
            Host.standIns().chat.push(ALICE, 3024, "{\"title\":\"New notice\",\"notiId\":3}");
            host.waitFor("the notice tab marked", 5000, () -> ChatListJobsTest.tabIcon(main, MainActivity.TAB_INDEX_NOTICE) == R.drawable.btn_m_notice_new);
            host.leaveAndReturn(3000);
            assertEquals(R.drawable.btn_m_notice, ChatListJobsTest.tabIcon(main, MainActivity.TAB_INDEX_NOTICE));
            String[] byKey = posts.get(0);
            assertEquals(page, byKey[0]);
            // The body must carry the member key, company 1, a password digest of 64 uppercase hex
            // digits (256 bits) and the language.
            assertTrue(byKey[1], byKey[1].matches("MemberIdentity=101&EnterpriseIdentity=1&Passwd=[0-9A-F]{64}&lang=en"));
            // Each call is a new request, so the body works when sent more than once.
            assertTrue(post(byKey[0], byKey[1]).startsWith("200 "));
            assertTrue(post(byKey[0], byKey[1]).contains("Year-end party"));

            // with the chat session up, by the session id
            host.waitFor("the chat session", 20000, () -> host.service(ChattingService.class).isAuthSuccess());
            // Leaving for 500 ms stays under the 2 s drop, so the session is still up on return
            // and the page is posted with the session id.
            host.leaveAndReturn(500);
            // The last recorded post is the one made on this return.
            String[] bySession = posts.get(posts.size() - 1);
            assertEquals(page, bySession[0]);
            assertEquals("EnterpriseIdentity=1&sId=" + LocalDataManager.getMemSocketSessionId() + "&lang=en", bySession[1]);
            assertTrue(post(bySession[0], bySession[1]).contains("Year-end party"));
        }
    }
}
