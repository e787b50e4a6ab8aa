/*
 * Tests the profile and settings screens from a login as alice: my info and its edit rows, the
 * profile image, presence, settings, connected devices, the brand-app list and feedback. Helpers
 * do the shared steps: more() opens the More tab, edit() walks from My info into EditInfoActivity
 * for one row, and tap() and done() pump the host after a user action. Image-server helpers post
 * to IMAGE_SERVER directly, as the member's other device would, to set up or check server state.
 * memberRow() and tapMember() find a member in the organisation tree by expanding groups. Server
 * replies arrive asynchronously, so assertions on them poll through host.waitFor.
 */
package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.activity.swipeback.SwipeBackLayout;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.GroupTreeData;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.MultipartUtil;
import kr.pelvomex.k_messenger.util.UrlConnectionBuilder;
import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import stubs.Directory;
import stubs.chat.ChatServer;

/**
 * The profile and settings jobs, each from the app's start as alice against the
 * stand-ins: my info, status message, phone, password, profile image (pick or capture, crop, upload, delete,
 * sync, view), presence, settings, connected devices, the brand-app list and the feedback form.
 * Stand-in state a test changes is put back in finally.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

    /** The image server that the stand-in's /app/server hands out. */
    static final String IMAGE_SERVER = "https://gw.messenger.example";

    /** Logs in as alice and opens the More tab. */
    static MainActivity more(Host host) {
        // Logs in with the fixed StartApp credentials; changePassword later logs in again with a
        // new password through the same call.
        MainActivity main = StartApp.logIn(host, StartApp.COMPANY, StartApp.USER, StartApp.PASSWORD);
        ((CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
        // Page 4 is shown without smooth scrolling, and 300 ms lets the host attach its views
        // before callers look for them.
        host.run(300);
        return main;
    }

    @Test
    public void myInfo() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = more(host);
            main.findViewById(R.id.tv_myinfo).performClick();
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            assertEquals("alice", ((TextView) info.findViewById(R.id.tv_myinfo_id)).getText().toString());
            // The office number arrives only with the 3015 reply, so the text is polled for up to
            // 10 s rather than read at once.
            host.waitFor("the office number from 3015", 10000,
                    () -> "02-555-0101".equals(((TextView) info.findViewById(R.id.tv_myinfo_tel)).getText().toString()));
        }
    }

    /** My info, then the row that opens EditInfoActivity for one field. */
    static EditInfoActivity edit(Host host, int row) {
        MainActivity main = more(host);
        main.findViewById(R.id.tv_myinfo).performClick();
        MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
        // Waits until the phone field has text, so the info has loaded before the row is tapped.
        host.waitFor("my info from 3015", 10000, () -> ((TextView) info.findViewById(R.id.tv_myinfo_tel)).length() > 0);
        info.findViewById(row).performClick();
        return host.waitForTop(EditInfoActivity.class, 5000);
    }

    /** Back on the main screen: lets its resume work (chat login, token upload) finish before the test ends. */
    static void settle(Host host) {
        // The resume work includes the chat login, so its success flag marks the point where it
        // has finished; a further 500 ms covers what follows it.
        host.waitFor("the chat login", 10000, () -> host.service(ChattingService.class).isAuthSuccess());
        host.run(500);
    }

    /** A tap, then the host's turn: ButterKnife's click debounce lets the next tap through only after it. */
    static void tap(Host host, View view) {
        view.performClick();
        host.pump();
    }

    static void done(Host host, EditInfoActivity edit) {
        // Calls the activity's menu handler directly with the done item's id, as a tap on the
        // action bar button would.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_btn_done));
        host.pump();
    }

    /** A JPEG of one colour, as a gallery or camera would hand it over. */
    static byte[] jpeg(int color) {
        // A 320×240 bitmap filled with one colour by eraseColor, compressed as a JPEG at quality
        // 90; the viewer test reads the colour back at pixel (5, 5).
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The shown profile image is one the image loader drew from its cache, not the default resource. */
    static boolean showsLoadedImage(ImageView view) {
        // The default resource is not drawn through RoundedBitmapDisplayer, so this type check
        // tells a loaded image from the default one.
        return view.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable;
    }

    @Test
    public void changeProfileImage() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = more(host);
            main.findViewById(R.id.tv_myinfo).performClick();
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            // The map is keyed by Long member key; the value may be null before any image is set,
            // and the wait below allows for that.
            String before = ImageLoaderService.getProfileImageHashMap().get(101L);
            info.findViewById(R.id.choose_my_picture).performClick();
            // Item 0 of the choice dialog is the gallery pick; the next assertions check that it
            // sent a chooser wrapping ACTION_GET_CONTENT.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            host.pump();
            // host.outside records the intents the app sends to other apps; the last one is the
            // pick just made.
            Intent chooser = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // the gallery hands back a picture of its own
            File picture = new File(host.app.getExternalFilesDir(null), "gallery.jpg");
            // The picture is written to the app's external files directory so that a file URI to
            // it can be handed back as the gallery's result.
            Files.write(picture.toPath(), jpeg(Color.RED));
            host.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

            ProfileImageConfirmActivity confirm = host.waitForTop(ProfileImageConfirmActivity.class, 5000);
            // The progress layout becomes GONE once the picture is in the crop view, so OK is
            // pressed only after that.
            host.waitFor("the picture in the crop view", 5000,
                    () -> confirm.findViewById(R.id.ll_prg_profile_image_confirm).getVisibility() == View.GONE);
            confirm.findViewById(R.id.btn_ok).performClick();
            host.waitForTop(MyInfoActivity.class, 10000);
            // Done when the map holds a file name different from the one before; now is checked
            // for null first because before may be null.
            host.waitFor("the uploaded image", 10000, () -> {
                String now = ImageLoaderService.getProfileImageHashMap().get(101L);
                return now != null && !now.equals(before);
            });
            host.waitFor("the uploaded image shown", 5000, () -> showsLoadedImage(info.findViewById(R.id.iv_myinfo_profile_img)));
        } finally {
            // Deleting in finally puts alice back on the default image even when the test fails,
            // so later tests do not see this upload.
            deleteImageOnServer(101, "alice");
        }
    }

    /** The profile image's camera branch: the camera app writes into the app's FileProvider URI, and the crop screen shows it. */
    @Test
    public void aCameraPhotoReachesTheCropScreen() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            more(host).findViewById(R.id.tv_myinfo).performClick();
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            info.findViewById(R.id.choose_my_picture).performClick();
            // Item 1 is the camera branch; its intent carries the output URI that the camera
            // writes to.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            host.pump();
            Intent capture = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The URI must belong to the app's own FileProvider (package name plus
            // ".fileprovider") for the camera app to write to it.
            assertEquals(host.app.getPackageName() + ".fileprovider", output.getAuthority());
            // The test writes the photo through the content resolver, as the camera app would.
            try (OutputStream out = host.app.getContentResolver().openOutputStream(output)) {
                out.write(jpeg(Color.BLUE));
            }
            // The result has no data intent, because the photo is already at EXTRA_OUTPUT; the
            // confirm screen must find it through that URI.
            host.answerOutside(Activity.RESULT_OK, null);

            ProfileImageConfirmActivity confirm = host.waitForTop(ProfileImageConfirmActivity.class, 5000);
            assertEquals(output, confirm.getIntent().getData());
            host.waitFor("the photo in the crop view", 5000,
                    () -> confirm.findViewById(R.id.ll_prg_profile_image_confirm).getVisibility() == View.GONE);
            // Cancel returns to My info without uploading, so this test needs no clean-up on the
            // image server.
            confirm.findViewById(R.id.btn_cancel).performClick();
            host.waitForTop(MyInfoActivity.class, 5000);
        }
    }

    @Test
    public void deleteProfileImage() throws Exception {
        try (Host host = new Host()) {
            // Uploaded before launch, so the sync at login finds alice with a non-default image.
            uploadImageOnServer(101, "alice", Color.GREEN);
            host.launch();
            MainActivity main = more(host);
            host.waitFor("my image synced", 10000, () -> ImageLoaderService.getProfileImageHashMap().get(101L) != null);
            main.findViewById(R.id.tv_myinfo).performClick();
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            assertTrue(showsLoadedImage(info.findViewById(R.id.iv_myinfo_profile_img)));
            info.findViewById(R.id.choose_my_picture).performClick();
            AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
            // With an image set, the dialog offers three choices, the third being delete.
            assertEquals(3, choices.getListView().getCount());
            shadowOf(choices).clickOnItem(2);
            // imageOnServer returns "" for the default image and null on error, so a failed query
            // keeps the wait polling.
            host.waitFor("the image deleted on the server", 10000, () -> "".equals(imageOnServer(101)));
            // back on the main screen, the sync finds the default image again
            host.back();
            // Deleting the image removes alice's entry from the map, so null is what signals the
            // sync has run.
            host.waitFor("my image gone", 10000, () -> ImageLoaderService.getProfileImageHashMap().get(101L) == null);
            main.findViewById(R.id.tv_myinfo).performClick();
            assertFalse(showsLoadedImage(host.waitForTop(MyInfoActivity.class, 5000).findViewById(R.id.iv_myinfo_profile_img)));
        } finally {
            deleteImageOnServer(101, "alice");
        }
    }

    @Test
    public void anotherMembersNewImageIsSynced() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            settle(host);
            // bob sets a new image on his phone; the chat server tells the company (3026)
            String fileName = uploadImageOnServer(102, "bob", Color.MAGENTA);
            // The push goes to alice (101) and names bob's key 102, so alice's app learns of an
            // image it did not set itself.
            Host.standIns().chat.push(101, 3026, "{\"enterId\":1,\"memberKey\":102}");
            host.waitFor("bob's image synced", 10000, () -> fileName.equals(ImageLoaderService.getProfileImageHashMap().get(102L)));
            // memberRow expands groups until bob's row exists, and rebuilds the view on each poll
            // so that it shows the latest image state.
            host.waitFor("bob's row showing it", 5000, () -> showsLoadedImage(memberRow(main, 102).findViewById(R.id.iv_profile)));
            // The member table is queried by its "key" column; the stored profile image value must
            // equal the uploaded file name.
            assertEquals(fileName, DatabaseHelper.getInstance().getMemberDao().queryForEq("key", 102L).get(0).getProfileImgUrl());
        } finally {
            deleteImageOnServer(102, "bob");
        }
    }

    @Test
    public void viewSomeonesProfileImage() throws Exception {
        try (Host host = new Host()) {
            // Carol's image is set before login, so the start-up sync loads it.
            uploadImageOnServer(103, "carol", Color.CYAN);
            MainActivity main = StartApp.logIn(host);
            host.waitFor("carol's image synced", 10000, () -> ImageLoaderService.getProfileImageHashMap().get(103L) != null);
            // Tapping carol's row opens her profile dialog, the latest dialog read next.
            tapMember(host, main, 103);
            Dialog profile = ShadowDialog.getLatestDialog();
            assertTrue(profile.isShowing());
            profile.findViewById(R.id.iv_profile_image).performClick();
            ProfileImageViewerActivity viewer = host.waitForTop(ProfileImageViewerActivity.class, 5000);
            assertEquals("Carol Park", viewer.getSupportActionBar().getTitle());
            ImageView image = viewer.findViewById(R.id.iv_activity_profile_image);
            // Polls until the viewer shows a bitmap whose pixel at (5, 5) is exactly the uploaded
            // cyan.
            host.waitFor("carol's image", 10000, () -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5) == Color.CYAN);
            // swipe from the left edge to close
            SwipeBackLayout layout = viewer.getSwipeBackLayout();
            // All events share the down time t; each MOVE is 50 ms later, so the UP at t + 1100
            // comes after the last MOVE at t + 1000.
            long t = SystemClock.uptimeMillis();
            float y = layout.getHeight() / 2f;
            // The drag starts at x = 1, at the left edge, halfway down the layout.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
            for (int i = 1; i <= 20; i++) {
                // Each of the 20 steps moves 0.6 × width / 20; with a width of 480 that is 14.4 px
                // a step, ending at x = 289.
                layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 1 + i * 0.6f * layout.getWidth() / 20, y, 0));
            }
            // Released at 60% of the width, past the point where the layout closes the screen
            // rather than snapping back.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 0.6f * layout.getWidth(), y, 0));
            host.waitFor("the viewer closed", 5000, () -> {
                // computeScroll is called on each poll to step the layout's scroll forward until
                // the viewer closes and main is on top again.
                layout.computeScroll();
                return host.top() == main;
            });
            settle(host);
        } finally {
            deleteImageOnServer(103, "carol");
        }
    }

    @Test
    public void setMyPresence() throws Exception {
        // The shared directory record of alice; the test reads its presence and resets it in
        // finally.
        Directory.Member alice = Host.standIns().directory.member(101);
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = more(host);
            main.findViewById(R.id.tv_presence).performClick();
            PresenceActivity presence = host.waitForTop(PresenceActivity.class, 5000);
            // Half a second lets the presence screen load the current state before a choice is
            // made.
            host.run(500);
            presence.rbBusy.performClick();
            // 2 is the value busy stores, both on the server record and in LocalDataManager.
            host.waitFor("busy on the server", 10000, () -> alice.presence == 2);
            host.waitFor("busy known to the app", 5000, () -> LocalDataManager.getMyPresence() == 2);
            host.back();
            main.findViewById(R.id.tv_presence).performClick();
            PresenceActivity again = host.waitForTop(PresenceActivity.class, 5000);
            assertTrue(again.rbBusy.isChecked());
            assertFalse(again.rbOnline.isChecked());
        } finally {
            // Reset to 0 so later tests start alice with the same presence.
            alice.presence = 0;
        }
    }

    @Test
    public void settings() throws Exception {
        Directory directory = Host.standIns().directory;
        ChatServer chat = Host.standIns().chat;
        String version = directory.app.version;
        // The version that /app/server reports is raised above the app's own so that the update
        // button appears; the old value is restored in finally.
        directory.app.version = "1.0.1";
        try (Host host = new Host()) {
            host.launch();
            more(host).findViewById(R.id.tv_setting).performClick();
            SettingActivity settings = host.waitForTop(SettingActivity.class, 5000);
            // the chat server has no push set for alice: both switches follow it off
            host.waitFor("the push bits from 3022", 10000,
                    () -> !settings.mTbAlarmPushChat.isChecked() && !settings.mTbAlarmPushNotice.isChecked());
            // Chat push and preview are both turned on; each tap is followed by a pump so the
            // click debounce lets the second tap through.
            tap(host, settings.mTbAlarmPushChat);
            tap(host, settings.mTbAlarmPreview);
            // The chat server's record for 101 must reach 1 in both entries once both switches are
            // on.
            host.waitFor("chat push and preview on the server", 10000, () -> Arrays.equals(new int[]{1, 1}, chat.alarmSetting(101)));
            host.waitFor("the 3023 reply", 10000,
                    () -> settings.getString(R.string.setting_modify_alarm_success).equals(ShadowToast.getTextOfLatestToast()));
            // The extra 300 ms lets the preferences be written after the success toast, before
            // they are read.
            host.run(300);
            assertTrue(GlobalSharedPreference.getPushChat(settings));
            assertTrue(GlobalSharedPreference.getPreview(settings));
            // Notice push was not tapped, so it keeps the off state read from 3022.
            assertFalse(GlobalSharedPreference.getPushNotice(settings));
            tap(host, settings.mTbAlarmPushChat);
            tap(host, settings.mTbAlarmPreview);
            // Tapping the same two switches again must bring both server entries back to 0.
            host.waitFor("both off again on the server", 10000, () -> Arrays.equals(new int[]{0, 0}, chat.alarmSetting(101)));

            tap(host, settings.mTbAlarmSound);
            tap(host, settings.mTbAlarmVibration);
            // Sound and vibration are checked right after their taps, with no server wait, since
            // they are only read back from preferences.
            assertFalse(GlobalSharedPreference.getAlarmSound(settings));
            assertFalse(GlobalSharedPreference.getAlarmVibration(settings));

            // the gateway lists 1.0.1, newer than this 1.0.0
            host.waitFor("the update button", 10000, () -> settings.mBtnUpdate.getVisibility() == View.VISIBLE);
            settings.mBtnUpdate.performClick();
            host.pump();
            // The update button sends an ACTION_VIEW to the app's store URL, taken from the same
            // directory.app record.
            Intent store = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(directory.app.url, store.getDataString());
        } finally {
            directory.app.version = version;
        }
    }

    @Test
    public void connectedDevices() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            more(host).findViewById(R.id.tv_setting).performClick();
            host.waitForTop(SettingActivity.class, 5000).findViewById(R.id.rl_connection_device).performClick();
            ConnectionDeviceActivity devices = host.waitForTop(ConnectionDeviceActivity.class, 5000);
            host.waitFor("the device list from 3027", 10000, () -> devices.llMobileContainer.getChildCount() > 0);
            // The first mobile row is this phone, named from the device name plus the "current
            // device" text.
            String thisPhone = ((TextView) devices.llMobileContainer.getChildAt(0).findViewById(R.id.tv_connection_device_item)).getText().toString();
            assertEquals(CommonUtils.getDeviceName() + devices.getString(R.string.current_using_device), thisPhone);
            // With no PC connected, the PC list holds a single row with the "none" text.
            assertEquals(devices.getString(R.string.setting_connection_device_none),
                    ((TextView) devices.llPcContainer.getChildAt(0).findViewById(R.id.tv_connection_device_item)).getText().toString());
        }
    }

    /** Nothing in the app opens this screen; it is started here as another screen of the app would. */
    @Test
    public void coolBrandAppsOpenOrInstall() throws Exception {
        try (Host host = new Host()) {
            // CoolTown is on the phone; the other two are not
            ComponentName cooltown = new ComponentName(CoolBrandAppActivity.PACKAGE_NAME_COOLTOWN, "com.jiran.cooltown.Main");
            ShadowPackageManager packages = shadowOf(host.app.getPackageManager());
            packages.addActivityIfNotPresent(cooltown);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // A MAIN/LAUNCHER filter is added so that package queries find a launchable activity
            // for CoolTown.
            packages.addIntentFilterForActivity(cooltown, launcher);
            StartApp.logIn(host);
            host.launch(new Intent(host.app, CoolBrandAppActivity.class));
            CoolBrandAppActivity brands = host.waitForTop(CoolBrandAppActivity.class, 5000);
            ListView list = brands.lvCoolBrandApp;
            assertEquals(3, list.getCount());
            // Row 0 is CoolTown, which is installed, so its download button is hidden; row 1,
            // CoolNote, is not installed and shows it.
            assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.ib_cool_brand_app_download).getVisibility());
            View coolnote = list.getAdapter().getView(1, null, list);
            assertEquals(View.VISIBLE, coolnote.findViewById(R.id.ib_cool_brand_app_download).getVisibility());

            // Tapping the installed app's row must start CoolTown's own activity, the component
            // registered above.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            host.pump();
            assertEquals(cooltown, host.outside.get(host.outside.size() - 1).intent.getComponent());
            coolnote.findViewById(R.id.ib_cool_brand_app_download).performClick();
            host.pump();
            Intent store = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=" + CoolBrandAppActivity.PACKAGE_NAME_COOLNOTE, store.getDataString());
            // The count of intents sent so far; tapping the third, missing app's row must not add
            // one.
            int sent = host.outside.size();
            list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
            host.pump();
            assertEquals("a missing app opens nothing", sent, host.outside.size());
        }
    }

    @Test
    public void sendFeedback() throws Exception {
        // The web server's list of received feedback posts, each a map of form fields; it may hold
        // posts from earlier tests.
        List<Map<String, String>> received = Host.standIns().web.feedback;
        try (Host host = new Host()) {
            host.launch();
            more(host).findViewById(R.id.tv_send_feedback).performClick();
            SendFeedbackActivity form = host.waitForTop(SendFeedbackActivity.class, 5000);
            // nanoTime makes the text unique, so the filter below finds this test's post among any
            // earlier ones.
            String text = "The app is fine " + System.nanoTime();
            ((EditText) form.findViewById(R.id.et_feedback)).setText(text);
            form.findViewById(R.id.btn_send_feedback).performClick();
            host.waitForTop(MainActivity.class, 10000);
            assertEquals(form.getString(R.string.send_feedback_success), ShadowToast.getTextOfLatestToast());
            settle(host);
            // findFirst().get() throws if no post with this content arrived, which fails the test.
            Map<String, String> post = received.stream().filter(values -> text.equals(values.get("content"))).findFirst().get();
            assertEquals("101", post.get("MemberIdentity"));
            assertEquals("1", post.get("EnterpriseIdentity"));
            // The password goes as its SHA-256 digest, computed here with the directory's own
            // digest helper.
            assertEquals(Directory.digest("SHA-256", StartApp.PASSWORD), post.get("Passwd"));
        }
    }

    @Test
    public void changeStatusMessage() throws Exception {
        Directory.Member alice = Host.standIns().directory.member(101);
        // The status message is stored in the member's nickName field on the server, so that field
        // is saved and restored.
        String before = alice.nickName;
        try (Host host = new Host()) {
            host.launch();
            EditInfoActivity edit = edit(host, R.id.rl_change_status_msg);
            // % 100000 keeps at most five digits: a nanoTime ending …123456789 gives "Out 56789".
            String text = "Out " + System.nanoTime() % 100000;
            ((EditText) edit.findViewById(R.id.et_modified)).setText(text);
            done(host, edit);
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            host.waitFor("the new status message", 10000,
                    () -> text.equals(((TextView) info.findViewById(R.id.tv_status_msg)).getText().toString()));
            assertEquals(text, alice.nickName);
            // The new message must also reach the local database copy of my info, not only the
            // screen and the server.
            assertEquals(text, DatabaseHelper.getInstance().getMyInfo().getStatusMessage());
        } finally {
            alice.nickName = before;
        }
    }

    @Test
    public void changeOfficePhone() throws Exception {
        Directory.Member alice = Host.standIns().directory.member(101);
        // The office number is saved so that finally can restore it for tests that expect
        // 02-555-0101.
        String before = alice.office;
        try (Host host = new Host()) {
            host.launch();
            EditInfoActivity edit = edit(host, R.id.rl_tel);
            ((EditText) edit.findViewById(R.id.et_modified)).setText("02-555-9999");
            done(host, edit);
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            host.waitFor("the success toast", 10000, () -> info.getString(R.string.info_edit_success).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("02-555-9999", alice.office);
            assertEquals("02-555-9999", ((TextView) info.findViewById(R.id.tv_myinfo_tel)).getText().toString());
        } finally {
            alice.office = before;
        }
    }

    @Test
    public void changePassword() throws Exception {
        Directory.Member alice = Host.standIns().directory.member(101);
        try (Host host = new Host()) {
            host.launch();
            EditInfoActivity edit = edit(host, R.id.rl_password);
            ((EditText) edit.findViewById(R.id.et_cur_password)).setText(StartApp.PASSWORD);
            ((EditText) edit.findViewById(R.id.et_edited_password)).setText("newpass5678");
            ((EditText) edit.findViewById(R.id.et_confirm_password)).setText("newpass5678");
            done(host, edit);
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            host.waitFor("the success toast", 10000, () -> info.getString(R.string.info_edit_success).equals(ShadowToast.getTextOfLatestToast()));
            // The app stores the new password itself after a successful change, which the next
            // login relies on.
            assertEquals("newpass5678", GlobalSharedPreference.getPassword(info));
            host.back();
            host.waitForTop(MainActivity.class, 5000).findViewById(R.id.tv_setting).performClick();
            // Logging out from settings returns the app to the login screen, where StartApp can
            // log in again.
            host.waitForTop(SettingActivity.class, 5000).findViewById(R.id.btn_logout).performClick();
            StartApp.logIn(host, StartApp.COMPANY, StartApp.USER, "newpass5678");
            settle(host); // the chat server checks the new password too
        } finally {
            // Clears the digest the password change set on the shared record, whether or not the
            // test passed.
            alice.passwordDigest = null;
        }
    }

    /** What another device of the member does on the image server: post /deleteImage (the default image again). */
    static void deleteImageOnServer(long memberKey, String userId) {
        // The image server takes the company key, member key and user id as request headers, not
        // as a form body.
        List<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("enterkey", "1"));
        headers.add(new BasicNameValuePair("memberkey", String.valueOf(memberKey)));
        headers.add(new BasicNameValuePair("userid", userId));
        // The reply is not checked; callers that need the result poll imageOnServer.
        new UrlConnectionBuilder(IMAGE_SERVER + "/deleteImage").setMethod("POST").setHeaders(headers).execute();
    }

    /** What the member's other phone does: upload a new profile image; returns its file name. */
    static String uploadImageOnServer(long memberKey, String userId, int color) throws Exception {
        // The form fields travel as one query string, and the image is sent in the part
        // "fileUpload" named <userid>.jpg.
        String reply = MultipartUtil.multipartRequest(IMAGE_SERVER + "/uploadImage",
                "enterkey=1&memberkey=" + memberKey + "&userid=" + userId, "fileUpload", userId + ".jpg", jpeg(color));
        // The stored name is read from data.fileName in the JSON reply.
        return new JSONObject(reply).getJSONObject("data").getString("fileName");
    }

    /** The member's image file name on the image server ("" for the default image). */
    static String imageOnServer(long memberKey) {
        List<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("enterkey", "1"));
        headers.add(new BasicNameValuePair("memberkey", String.valueOf(memberKey)));
        List<BasicNameValuePair> values = new ArrayList<>();
        // The form field memberKeys holds a JSON object as text, for example {"memberKeys":[101]}.
        values.add(new BasicNameValuePair("memberKeys", "{\"memberKeys\":[" + memberKey + "]}"));
        try {
            // Reads data[0].filename; note the lower-case key, unlike fileName in the upload
            // reply.
            return new UrlConnectionBuilder(IMAGE_SERVER + "/findImage").setMethod("POST").setHeaders(headers).setValues(values)
                    .execute().getJSONObject().getJSONArray("data").getJSONObject(0).getString("filename");
        } catch (Exception e) {
            // Any failure, whether a network error, a missing field or an empty array, gives null,
            // which never equals "" in the delete test's wait.
            return null;
        }
    }

    /** The organisation tab's row of a member, opening the groups above it as a user would. */
    static View memberRow(MainActivity main, long memberKey) {
        ListView tree = main.findViewById(R.id.treeViewList);
        // At most ten rounds. Each round either returns the member's row or expands one group, so
        // a member nested three groups deep is found in the fourth round.
        for (int round = 0; round < 10; round++) {
            for (int pos = 0; pos < tree.getCount(); pos++) {
                Object item = tree.getItemAtPosition(pos);
                if (item instanceof Member && ((Member) item).getKey() == memberKey) {
                    // A new view is built from the adapter for the found position, so it reflects
                    // the current data.
                    return tree.getAdapter().getView(pos, null, tree);
                }
            }
            for (int pos = 0; pos < tree.getCount(); pos++) {
                Object item = tree.getItemAtPosition(pos);
                if (item instanceof GroupTreeData) {
                    // The list's adapter is a HeaderViewListAdapter around the tree adapter, so
                    // the list position is shifted by the header count to get the tree node.
                    TreeNodeInfo<?> node = ((AbstractTreeViewAdapter<?>) ((HeaderViewListAdapter) tree.getAdapter()).getWrappedAdapter())
                            .getTreeNodeInfo(pos - tree.getHeaderViewsCount());
                    if (node.isWithChildren() && !node.isExpanded()) {
                        tree.performItemClick(tree.getAdapter().getView(pos, null, tree), pos, tree.getItemIdAtPosition(pos));
                        // Stops after one expansion, because expanding inserts rows and changes
                        // every later position; the next round scans again from the top.
                        break;
                    }
                }
            }
        }
        // Ten rounds without finding the member fail the test.
        throw new AssertionError("no row of member " + memberKey);
    }

    static void tapMember(Host host, MainActivity main, long memberKey) {
        ListView tree = main.findViewById(R.id.treeViewList);
        // memberRow expands the groups first and throws if the member is absent; the position is
        // then searched again, since memberRow returns only the view.
        View row = memberRow(main, memberKey);
        for (int pos = 0; pos < tree.getCount(); pos++) {
            Object item = tree.getItemAtPosition(pos);
            if (item instanceof Member && ((Member) item).getKey() == memberKey) {
                // The click goes through the list with the member's position and id, as a user tap
                // would; the pump lets the dialog it opens appear.
                tree.performItemClick(row, pos, tree.getItemIdAtPosition(pos));
                host.pump();
                return;
            }
        }
    }
}
