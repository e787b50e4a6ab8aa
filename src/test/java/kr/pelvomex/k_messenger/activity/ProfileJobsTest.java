package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;
import kr.pelvomex.k_messenger.util.UrlConnectionBuilder;
import stubs.Directory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

    /** The image server that the stand-in's /app/server hands out. */
    static final String IMAGE_SERVER = "https://gw.messenger.example";

    /** Opens More → the given row on the main screen after logging in as alice. */
    static MainActivity more(Host host) {
        MainActivity main = StartApp.logIn(host, StartApp.COMPANY, StartApp.USER, StartApp.PASSWORD);
        ((CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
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
            host.waitFor("the office number from 3015", 10000,
                    () -> "02-555-0101".equals(((TextView) info.findViewById(R.id.tv_myinfo_tel)).getText().toString()));
        }
    }

    /** My info, then the row that opens EditInfoActivity for one field. */
    static EditInfoActivity edit(Host host, int row) {
        MainActivity main = more(host);
        main.findViewById(R.id.tv_myinfo).performClick();
        MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
        host.waitFor("my info from 3015", 10000, () -> ((TextView) info.findViewById(R.id.tv_myinfo_tel)).length() > 0);
        info.findViewById(row).performClick();
        return host.waitForTop(EditInfoActivity.class, 5000);
    }

    static void done(Host host, EditInfoActivity edit) {
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_btn_done));
        host.pump();
    }

    /** A JPEG of one colour, as a gallery or camera would hand it over. */
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The shown profile image is one the image loader drew from its cache, not the default resource. */
    static boolean showsLoadedImage(ImageView view) {
        return view.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable;
    }

    @Test
    public void changeProfileImage() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = more(host);
            main.findViewById(R.id.tv_myinfo).performClick();
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            assertFalse(showsLoadedImage(info.findViewById(R.id.iv_myinfo_profile_img)));
            info.findViewById(R.id.choose_my_picture).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            host.pump();
            Intent chooser = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // the gallery hands back a picture of its own
            File picture = new File(host.app.getExternalFilesDir(null), "gallery.jpg");
            Files.write(picture.toPath(), jpeg(Color.RED));
            host.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

            ProfileImageConfirmActivity confirm = host.waitForTop(ProfileImageConfirmActivity.class, 5000);
            host.waitFor("the picture in the crop view", 5000,
                    () -> confirm.findViewById(R.id.ll_prg_profile_image_confirm).getVisibility() == View.GONE);
            confirm.findViewById(R.id.btn_ok).performClick();
            host.waitForTop(MyInfoActivity.class, 10000);
            host.waitFor("the uploaded image shown", 10000, () -> showsLoadedImage(info.findViewById(R.id.iv_myinfo_profile_img)));
            assertTrue(ImageLoaderService.getProfileImageHashMap().get(101L).startsWith("101_"));
        } finally {
            deleteImageOnServer(101, "alice");
        }
    }

    @Test
    public void changeStatusMessage() throws Exception {
        Directory.Member alice = Host.standIns().directory.member(101);
        String before = alice.nickName;
        try (Host host = new Host()) {
            host.launch();
            EditInfoActivity edit = edit(host, R.id.rl_change_status_msg);
            String text = "Out " + System.nanoTime() % 100000;
            ((EditText) edit.findViewById(R.id.et_modified)).setText(text);
            done(host, edit);
            MyInfoActivity info = host.waitForTop(MyInfoActivity.class, 5000);
            host.waitFor("the new status message", 10000,
                    () -> text.equals(((TextView) info.findViewById(R.id.tv_status_msg)).getText().toString()));
            assertEquals(text, alice.nickName);
            assertEquals(text, DatabaseHelper.getInstance().getMyInfo().getStatusMessage());
        } finally {
            alice.nickName = before;
        }
    }

    @Test
    public void changeOfficePhone() throws Exception {
        Directory.Member alice = Host.standIns().directory.member(101);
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
            assertEquals("newpass5678", GlobalSharedPreference.getPassword(info));
            host.back();
            host.waitForTop(MainActivity.class, 5000).findViewById(R.id.tv_setting).performClick();
            host.waitForTop(SettingActivity.class, 5000).findViewById(R.id.btn_logout).performClick();
            StartApp.logIn(host, StartApp.COMPANY, StartApp.USER, "newpass5678");
            // the chat server checks the new password too
            host.waitFor("the chat login", 10000, () -> host.service(ChattingService.class).isAuthSuccess());
            host.run(300);
        } finally {
            alice.passwordDigest = null;
        }
    }

    /** What another device of the member does on the image server: post /deleteImage (the default image again). */
    static void deleteImageOnServer(long memberKey, String userId) {
        List<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("enterkey", "1"));
        headers.add(new BasicNameValuePair("memberkey", String.valueOf(memberKey)));
        headers.add(new BasicNameValuePair("userid", userId));
        new UrlConnectionBuilder(IMAGE_SERVER + "/deleteImage").setMethod("POST").setHeaders(headers).execute();
    }
}
