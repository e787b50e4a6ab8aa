package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;
import stubs.Directory;
import stubs.StandIns;

/** The start, login, session and logout jobs, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * These credentials come from StartApp, so they match the member it logs in with.
     */
    private static final String COMPANY = StartApp.COMPANY, USER = StartApp.USER, PASSWORD = StartApp.PASSWORD;

    @Test
    public void appStarts() throws Exception {
        try (Host host = new Host()) {
            assertTrue(host.app instanceof GlobalApplication);
            // The screen size statics are expected to be filled in during the application's start.
            assertTrue(GlobalApplication.SCREEN_WIDTH_PIXEL > 0 && GlobalApplication.SCREEN_HEIGHT_PIXEL > 0);
            assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
            // the first run sets the launcher badge to 0
            List<Intent> badges = badges(host);
            assertEquals(1, badges.size());
            // The default of -1 makes a badge broadcast that is missing its count fail the
            // assertion.
            assertEquals(0, badges.get(0).getIntExtra("badge_count", -1));
            assertTrue(host.launch() instanceof LoginActivity);
        }
        // a later start leaves the badge alone
        try (Host host = new Host()) {
            // The count stays at one, so the second start sent no further badge broadcast.
            assertEquals(1, badges(host).size());
        }
    }

    /**
     * Only broadcasts with the badge update action are collected from the application's sent
     * broadcasts.
     */
    private static List<Intent> badges(Host host) {
        List<Intent> badges = new ArrayList<>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badges.add(sent);
            }
        }
        return badges;
    }

    @Test
    public void logIn() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = StartApp.logIn(host, COMPANY, USER, PASSWORD);
            // the org chart is stored and shown
            assertEquals(5, DatabaseHelper.getInstance().getMemberDao().countOf());
            // The lambda returns null until the pager's texts include the company header with its
            // count, and then returns those texts for the checks below.
            List<String> shown = host.waitFor("the org chart", 5000, () -> {
                List<String> texts = Host.texts(main.findViewById(R.id.pager));
                return texts.contains("Pelvomex (5)") ? texts : null;
            });
            assertTrue(shown.toString(), shown.contains("Alice Kim"));
            // The logged-in member's key 101 is stored in the default preferences.
            assertEquals(101, prefs(host).getInt("user_key", 0));
            settle(host);
        }
    }

    /** The keyboard's Go in the password field logs in as the button does; spaces around the company code are dropped. */
    @Test
    public void logInWithTheKeyboardsGo() throws Exception {
        try (Host host = new Host()) {
            LoginActivity login = splashGone(host);
            // The company code is padded with spaces, and the login is expected to succeed anyway.
            type(login, " " + COMPANY + " ", USER, PASSWORD);
            TextView password = ((ClearableEditText) login.findViewById(R.id.et_password)).getEditText();
            password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
            host.pump();
            // This repeats the logic of tap: if the first Go only raised the permission request,
            // Go is sent once more.
            if (host.top() instanceof LoginActivity && shadowOf(login).getLastRequestedPermission() != null) {
                password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
            }
            host.waitForTop(MainActivity.class, 20000);
            settle(host);
        }
    }

    @Test
    public void logInChecksAndServerErrors() throws Exception {
        Directory.Company company = Host.standIns().directory.company(COMPANY);
        Directory.App app = Host.standIns().directory.app;
        // The original minimum version is saved so that the finally block can restore it.
        String minVersion = app.minVersion;
        try (Host host = new Host()) {
            LoginActivity login = splashGone(host);
            // an empty field keeps the button off
            type(login, COMPANY, USER, "");
            // With the password empty, the login button stays disabled.
            assertFalse(login.findViewById(R.id.btn_go_to_login).isEnabled());
            // without a network the tap goes nowhere
            ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // A null active network stands for being offline; the saved NetworkInfo is put back
            // afterwards.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            tap(host, login, COMPANY, USER, PASSWORD);
            host.run(1500);
            // Offline, no progress or error dialog appears and the login screen stays on top.
            assertNull(ShadowDialog.getLatestDialog());
            assertTrue(host.top() instanceof LoginActivity);
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // wrong password, unknown member, unknown company
            expectToast(host, login, COMPANY, USER, "wrong", R.string.err_pwd_mismatch);
            expectToast(host, login, COMPANY, "nobody", PASSWORD, R.string.err_no_member);
            expectToast(host, login, "nocompany", USER, PASSWORD, R.string.err_no_enterprise);
            try {
                company.errorCode = 600;
                expectToast(host, login, COMPANY, USER, PASSWORD, R.string.err_service_expired);
                company.errorCode = 601;
                expectToast(host, login, COMPANY, USER, PASSWORD, R.string.err_service_maintenance);
                // a forced update (the app's 1.0.0 below the minimum version) blocks the login, every time
                company.errorCode = 0;
                app.minVersion = "1.0.10";
                // Two rounds check that the update block is applied again on the next tap and is
                // not shown only once.
                for (int attempt = 0; attempt < 2; attempt++) {
                    AlertDialog dialog = alertAfterTap(host, login);
                    assertEquals(host.app.getString(R.string.err_not_enough_app_version), shadowOf(dialog).getMessage().toString());
                    dialog.dismiss();
                    host.run(300);
                    assertTrue(host.top() instanceof LoginActivity);
                }
                // any other code shows it in a dialog
                company.errorCode = 9;
                AlertDialog other = alertAfterTap(host, login);
                // The unknown code 9 is formatted into the err_show_error_code message.
                assertEquals(host.app.getString(R.string.err_show_error_code, 9), shadowOf(other).getMessage().toString());
                other.dismiss();
            } finally {
                company.errorCode = 0;
                app.minVersion = minVersion;
            }
            assertTrue(host.top() instanceof LoginActivity);
        }
    }

    @Test
    public void autoLoginAndColdStartFromPush() throws Exception {
        try (Host host = new Host()) {
            // The auto-login choice saved here is still in the preferences when the next Host
            // starts.
            logInWithAutoLogin(host);
            settle(host);
        }
        // the app started again: the ticked box logs in by itself
        try (Host host = new Host()) {
            host.launch();
            // Nothing is typed in this block, so reaching MainActivity shows that the ticked box
            // logged in alone.
            host.waitForTop(MainActivity.class, 20000);
            settle(host);
        }
        // started by a tapped push: the main screen checks the session, the login screen logs in and hands the extras on
        try (Host host = new Host()) {
            // This mimics a tapped push: it targets MainActivity with alertType 3 and Id 7 and
            // uses the clear-top and single-top flags.
            Intent push = new Intent().setClassName(host.app, MainActivity.class.getName())
                    .putExtra("alertType", 3).putExtra("Id", 7L)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            host.launch(push);
            MainActivity main = host.waitForTop(MainActivity.class, 20000);
            // The push extras are still on the Intent of the MainActivity that ends on top.
            assertEquals(3, main.getIntent().getIntExtra("alertType", 0));
            assertEquals(7L, main.getIntent().getLongExtra("Id", 0));
            settle(host);
        }
    }

    @Test
    public void updateCheckNotifiesANewVersionOncePerDay() throws Exception {
        Directory directory = Host.standIns().directory;
        String version = directory.app.version;
        try (Host host = new Host()) {
            directory.app.version = "1.0.1";
            android.app.NotificationManager manager = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            LoginActivity login = splashGone(host);
            tap(host, login, "nocompany", USER, PASSWORD); // the check runs with every attempt, even a failing one
            android.app.Notification notification = host.waitFor("the new version notification", 10000,
                    () -> shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0));
            assertEquals(directory.app.url, shadowOf(notification).getContentText().toString());
            // not again on the same day
            manager.cancelAll();
            tap(host, login, "nocompany", USER, PASSWORD);
            host.run(2000);
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        } finally {
            directory.app.version = version;
        }
    }

    @Test
    public void helperScreensOpenWithTheLogin() throws Exception {
        Directory.Company company = Host.standIns().directory.company(COMPANY);
        try (Host host = new Host()) {
            LoginActivity login = splashGone(host);
            // Error code 18 is expected to open LinkAccountHelperActivity.
            company.errorCode = 18;
            tap(host, login, COMPANY, "Alice", PASSWORD);
            Activity link = host.waitForTop(LinkAccountHelperActivity.class, 10000);
            // The extra holds USER even though "Alice" was typed as the id.
            assertEquals(USER, link.getIntent().getStringExtra("user_id"));
            assertEquals(PASSWORD, link.getIntent().getStringExtra("password"));
            link.findViewById(R.id.btn_complete).performClick();
            host.run(300);
            // Pressing complete leaves the helper screen on top.
            assertTrue(host.top() instanceof LinkAccountHelperActivity);
            host.back();
            // Error code 17 is expected to open NotAgreeHelperActivity instead.
            company.errorCode = 17;
            tap(host, login, COMPANY, USER, PASSWORD);
            Activity agree = host.waitForTop(NotAgreeHelperActivity.class, 10000);
            assertEquals(USER, agree.getIntent().getStringExtra("user_id"));
            assertEquals(PASSWORD, agree.getIntent().getStringExtra("password"));
        } finally {
            company.errorCode = 0;
        }
    }

    @Test
    public void noAccountGuidePagesThrough() throws Exception {
        try (Host host = new Host()) {
            host.launch(new Intent(host.app, NoAccountConnectionHelperActivity.class));
            NoAccountConnectionHelperActivity guide = host.waitForTop(NoAccountConnectionHelperActivity.class, 5000);
            assertEquals(0, guide.pager.getCurrentItem());
            guide.findViewById(R.id.ib_cooltown).performClick();
            host.pump();
            // host.outside records Intents sent outside the app, and the last one must carry the
            // product link.
            assertEquals("http://product-a.example", host.outside.get(host.outside.size() - 1).intent.getDataString());
            guide.findViewById(R.id.btn_next).performClick();
            host.pump();
            assertEquals(1, guide.pager.getCurrentItem());
            guide.findViewById(R.id.btn_prev).performClick();
            host.pump();
            assertEquals(0, guide.pager.getCurrentItem());
            // The guide is moved to page 1 before pressing go-to-login, which is expected to close
            // the guide.
            guide.pager.setCurrentItem(1);
            guide.findViewById(R.id.btn_go_to_login).performClick();
            host.pump();
            assertTrue(guide.isDestroyed());
        }
    }

    @Test
    public void logOutFromSettings() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = logInWithAutoLogin(host);
            settle(host);
            logOut(host, main);
        }
    }

    /**
     * Each member who logs in on one install gets their own org chart, and the main tabs work; a member
     * who logs in again after themselves sends the stored version, so the server sends no chart (a renamed carol stays).
     */
    @Test
    public void anotherMemberLogsInOnTheSameInstall() throws Exception {
        Directory.Member carol = Host.standIns().directory.member(103);
        try (Host host = new Host()) {
            host.launch();
            // The array holds pairs of login id and expected shown name, and each password is the
            // id followed by "1234". The rounds are i = 0, 2, 4 and 6.
            String[] members = {"carol", "Carol Park", "minsu", "김민수", "carol", "Carol Park", "carol", "Carol Park"};
            for (int i = 0; i < members.length; i += 2) {
                // Carol is renamed only in round i = 6, which directly follows her own login at i
                // = 4. The expected name there is still "Carol Park", because that login sends the
                // stored version and no new chart comes back.
                carol.name = i == 6 ? "Carol Lee" : "Carol Park";
                MainActivity main = StartApp.logIn(host, COMPANY, members[i], members[i] + "1234");
                List<String> shown = host.waitFor("the org chart", 5000, () -> {
                    List<String> texts = Host.texts(main.findViewById(R.id.pager));
                    return texts.contains("Pelvomex (5)") ? texts : null;
                });
                // The member's own name is the text that follows the "my profile" label in the
                // pager.
                assertEquals(members[i + 1], shown.get(shown.indexOf(host.app.getString(R.string.my_profile)) + 1));
                settle(host);
                // Pages 1 to 3 are each shown for 500 ms, which puts the main tabs through a run
                // after every login.
                for (int page = 1; page <= 3; page++) {
                    ((kr.pelvomex.k_messenger.ui.view.CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
                    host.run(500);
                }
                logOut(host, main);
            }
        } finally {
            carol.name = "Carol Park";
        }
    }

    @Test
    public void chatSessionKeepsItsHeartbeatAndComesBack() throws Exception {
        StandIns standIns = Host.standIns();
        // The heartbeat is saved so that the finally block can restore it.
        int heartbeat = standIns.chat.heartbeatSeconds;
        try (Host host = new Host()) {
            standIns.chat.heartbeatSeconds = 2; // pings every second; the server closes a connection silent for 4 s
            host.launch();
            MainActivity main = StartApp.logIn(host, COMPANY, USER, PASSWORD);
            // waitFor returns the chat session id once LocalDataManager holds one.
            String sid = host.waitFor("the chat session", 5000, LocalDataManager::getMemSocketSessionId);
            settle(host);
            // 5 s is longer than the 4 s silence limit, so an unchanged id with a live session
            // shows that the pings kept the connection open.
            host.run(5000);
            assertEquals(sid, LocalDataManager.getMemSocketSessionId());
            assertNotNull(standIns.directory.session(sid));
            // the server drops the connection: the app connects again when the user comes back to it
            assertEquals(1, standIns.chat.drop(101));
            host.waitFor("the session to end", 5000, () -> LocalDataManager.getMemSocketSessionId() == null);
            // Emptying the presence list makes settle wait for a fresh org chart refresh after the
            // app reconnects.
            LocalDataManager.setPresenceList(new ArrayList<>());
            host.leaveAndReturn(0);
            settle(host);
            assertNotNull(standIns.directory.session(LocalDataManager.getMemSocketSessionId()));
            // an auth that doesn't finish within its second is closed and tried again, until one does
            Directory.Member alice = standIns.directory.member(101);
            try {
                // While the digest is replaced, the chat auth does not finish, so the app keeps
                // closing the connection and retrying; a reconnect count of 2 shows two retries.
                alice.passwordDigest = "0";
                LocalDataManager.setPresenceList(new ArrayList<>());
                standIns.chat.drop(101);
                host.waitFor("the session to end", 5000, () -> LocalDataManager.getMemSocketSessionId() == null);
                host.leaveAndReturn(0);
                host.waitFor("two retries", 10000, () -> LocalDataManager.getTryReconnCnt() >= 2);
            } finally {
                // Setting the digest back to null lets the following settle see a completed login.
                alice.passwordDigest = null;
            }
            settle(host);
            // away long enough for the app to close the connection, again and again: each return connects anew
            ((kr.pelvomex.k_messenger.ui.view.CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
            host.run(300);
            main.findViewById(R.id.tv_presence).performClick();
            host.waitForTop(PresenceActivity.class, 5000);
            // The loop runs 2 × processors + 1 times; with 4 processors that is 9 rounds.
            for (int i = 0; i <= 2 * io.netty.util.NettyRuntime.availableProcessors(); i++) {
                String before = host.waitFor("a session", 5000, LocalDataManager::getMemSocketSessionId);
                // Each round stays away for 2500 ms, and the next session id must differ from the
                // one before.
                host.leaveAndReturn(2500);
                host.waitFor("a session after return " + i, 5000, () -> {
                    String now = LocalDataManager.getMemSocketSessionId();
                    return now != null && !now.equals(before);
                });
            }
        } finally {
            standIns.chat.heartbeatSeconds = heartbeat;
        }
    }

    @Test
    public void forcedLogout() throws Exception {
        StandIns standIns = Host.standIns();
        try (Host host = new Host()) {
            logInWithAutoLogin(host);
            settle(host);
            // the server unlinks the account
            assertEquals(1, standIns.chat.push(101, 3036, "{}"));
            assertLoggedOut(host, R.string.err_unlink_account);
            // the server ended the session: the org chart refresh that a 3025 asks for is refused, and the app logs out
            LocalDataManager.setPresenceList(new ArrayList<>());
            StartApp.logIn(host, COMPANY, USER, PASSWORD);
            settle(host);
            // Once its session is closed on the server, the refresh that the 3025 push asks for is
            // refused and the app logs out with the auth failure toast.
            standIns.directory.closeSession(LocalDataManager.getMemSocketSessionId());
            assertEquals(1, standIns.chat.push(101, 3025, "{\"enterId\":1}"));
            assertLoggedOut(host, R.string.err_auth_fail);
        }
    }

    /** More, settings, logout. */
    private static void logOut(Host host, MainActivity main) {
        ((kr.pelvomex.k_messenger.ui.view.CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
        host.run(500);
        main.findViewById(R.id.tv_setting).performClick();
        SettingActivity settings = host.waitForTop(SettingActivity.class, 5000);
        // The toast is cleared first, so assertLoggedOut with 0 checks that logging out from
        // settings shows no toast.
        ShadowToast.reset();
        settings.findViewById(R.id.btn_logout).performClick();
        assertLoggedOut(host, 0);
    }

    /** Back on the login screen alone, with the stored password blanked and auto-login off; message: the toast, or 0. */
    private static void assertLoggedOut(Host host, int message) {
        LoginActivity login = host.waitForTop(LoginActivity.class, 10000);
        // With message 0 no toast is expected, so the latest toast must be null.
        assertEquals(message == 0 ? null : host.app.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs(host).getString("user_pw", null));
        assertFalse(prefs(host).getBoolean("auto_login", true));
        // Only the login screen is left among the Host's activities.
        assertEquals(1, host.activities().size());
        host.waitFor("the splash to go", 5000, () -> login.findViewById(R.id.fl_splash).getVisibility() != View.VISIBLE);
        // The password field is blank on the login screen after logout.
        assertEquals("", ((ClearableEditText) login.findViewById(R.id.et_password)).getText());
    }

    // ---- helpers

    /**
     * Waits for the chat login and the org chart refresh that follows it, whose last step stores the presence list
     * (empty until then), so that no answer is still on its way when the session ends or the test does.
     */
    static void settle(Host host) {
        // The session id is set once the chat login completes.
        host.waitFor("the chat login", 10000, () -> LocalDataManager.getMemSocketSessionId() != null);
        // The presence list is non-empty only after the org chart refresh, whose last step stores
        // it.
        host.waitFor("the org chart refresh", 10000, () -> !LocalDataManager.getPresenceList().isEmpty());
    }

    static SharedPreferences prefs(Host host) {
        // The default preferences hold user_key, user_pw and auto_login, which the checks above
        // read.
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    static LoginActivity splashGone(Host host) {
        host.launch();
        LoginActivity login = host.waitForTop(LoginActivity.class, 5000);
        // Callers wait for the splash to go so that taps reach the login form.
        host.waitFor("the splash to go", 5000, () -> login.findViewById(R.id.fl_splash).getVisibility() != View.VISIBLE);
        return login;
    }

    static MainActivity logInWithAutoLogin(Host host) {
        LoginActivity login = splashGone(host);
        ((android.widget.CheckBox) login.findViewById(R.id.cb_auto_login)).setChecked(true);
        tap(host, login, COMPANY, USER, PASSWORD);
        return host.waitForTop(MainActivity.class, 20000);
    }

    static void type(LoginActivity login, String company, String user, String password) {
        ((ClearableEditText) login.findViewById(R.id.et_company_code)).setText(company);
        ((ClearableEditText) login.findViewById(R.id.et_id)).setText(user);
        ((ClearableEditText) login.findViewById(R.id.et_password)).setText(password);
    }

    /** Types and taps login; the first tap asks for the permissions, which the host's user allows, and is tapped again. */
    static void tap(Host host, LoginActivity login, String company, String user, String password) {
        type(login, company, user, password);
        // Whether permissions had already been asked is read before the click, so a request raised
        // by this click can be told apart from an earlier one.
        boolean asked = shadowOf(login).getLastRequestedPermission() != null;
        login.findViewById(R.id.btn_go_to_login).performClick();
        host.pump();
        // A first click that only raised the permission request did not try to log in, so the
        // button is pressed once more.
        if (!asked && shadowOf(login).getLastRequestedPermission() != null) {
            login.findViewById(R.id.btn_go_to_login).performClick();
        }
    }

    private static void expectToast(Host host, LoginActivity login, String company, String user, String password, int message) {
        // Clearing the toasts stops a matching toast from an earlier attempt from satisfying the
        // wait.
        ShadowToast.reset();
        tap(host, login, company, user, password);
        String expected = host.app.getString(message);
        host.waitFor("toast " + expected, 10000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the login screen on top.
        assertTrue(host.top() instanceof LoginActivity);
    }

    private static AlertDialog alertAfterTap(Host host, LoginActivity login) {
        // The alert dialogs are cleared so that the one returned comes from this tap.
        ShadowAlertDialog.reset();
        tap(host, login, COMPANY, USER, PASSWORD);
        return host.waitFor("an alert", 10000, ShadowAlertDialog::getLatestAlertDialog);
    }

}
