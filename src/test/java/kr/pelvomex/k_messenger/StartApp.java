package kr.pelvomex.k_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.activity.LoginActivity;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.fragment.ChatListJobsTest;
import kr.pelvomex.k_messenger.fragment.MemoListJobsTest;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;

/**
 * The app's start: `mvn -q test -Dtest=StartApp`. The host starts the stand-in servers, and a second app (bob's,
 * in another JVM) opens a room with alice and carol, says hello there and sends alice a memo. Then the host
 * launches the activity that the manifest names as the launcher, logs in as alice of the stand-in's company
 * "pelvomex", and walks the five main tabs, printing what each screen shows and saving a PNG of each under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static final String COMPANY = "pelvomex";
    public static final String USER = "alice";
    public static final String PASSWORD = "alice1234";

    @Test
    public void start() throws Exception {
        try (Peer bob = Peer.logIn(COMPANY, "bob", "bob1234"); Host host = new Host()) {
            // another member's app writes to alice first, so that her chats and memos have something to show
            bob.call(MemoListJobsTest.class, "sendMemo", "101", "Weekly report", "This week's report is ready.");
            bob.call(ChatListJobsTest.class, "openRoom", "101", "103");
            bob.call(ChatListJobsTest.class, "say", "Welcome to K-Messenger, Alice!");

            Activity launched = host.launch();
            assertTrue("the launcher is the login screen", launched instanceof LoginActivity);
            host.waitFor("the splash to go", 5000, () -> launched.findViewById(R.id.fl_splash).getVisibility() != View.VISIBLE);
            show(host, "0-login");

            MainActivity main = logIn(host, COMPANY, USER, PASSWORD);
            String[] tabs = {"1-organisation", "2-memos", "3-chats", "4-notices", "5-more"};
            CustomViewPager pager = main.findViewById(R.id.pager);
            for (int page = 0; page < tabs.length; page++) {
                pager.setCurrentItem(page, false);
                host.run(1500);
                assertEquals(page, pager.getCurrentItem());
                show(host, tabs[page]);
            }
        }
    }

    /** Starts the app and logs alice in: the main screen. */
    public static MainActivity logIn(Host host) {
        host.launch();
        return logIn(host, COMPANY, USER, PASSWORD);
    }

    /** Types the company code, id and password into the login screen and waits for the main screen. */
    public static MainActivity logIn(Host host, String company, String user, String password) {
        LoginActivity login = host.waitForTop(LoginActivity.class, 5000);
        host.waitFor("the splash to go", 5000, () -> login.findViewById(R.id.fl_splash).getVisibility() != View.VISIBLE);
        ((ClearableEditText) login.findViewById(R.id.et_company_code)).setText(company);
        ((ClearableEditText) login.findViewById(R.id.et_id)).setText(user);
        ((ClearableEditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_go_to_login).performClick();
        host.pump();
        if (org.robolectric.Shadows.shadowOf(login).getLastRequestedPermission() != null) {
            // the first tap asked for the permissions, which the host's user allowed: tap again
            login.findViewById(R.id.btn_go_to_login).performClick();
        }
        return host.waitForTop(MainActivity.class, 20000);
    }

    /** Prints the texts on the top screen and saves it as target/screens/NAME.png. */
    public static void show(Host host, String name) throws IOException {
        Activity activity = host.top();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + String.join(" | ", texts));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0 && !(view instanceof EditText && ((EditText) view).getInputType() != 0
                    && (((EditText) view).getInputType() & 0x80) != 0)) {
                texts.add(text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
