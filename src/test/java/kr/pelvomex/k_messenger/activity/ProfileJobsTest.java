package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import stubs.Directory;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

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
}
