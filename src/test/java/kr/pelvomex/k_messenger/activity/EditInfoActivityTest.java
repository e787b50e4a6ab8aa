/*
 * Robolectric tests drive EditInfoActivity by typing into its EditTexts and pressing its Done menu
 * item, then read back the toast and the activity's result code and result Intent. Each test opens
 * a fresh activity from an Intent carrying the "type" of field being edited and its "prev" value.
 * Before each test, ChattingService is made bindable; after each test, Host's statics are reset.
 * The tests cover password refusals and acceptance, email format and unchanged values, and how the
 * mobile number is filled in.
 */
package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/** The rules EditInfoActivity applies before it hands a changed field back to MyInfoActivity. */
@RunWith(RobolectricTestRunner.class)
public class EditInfoActivityTest {

    /**
     * The application is used to build Intents, resolve string resources for the expected toasts
     * and store the current password.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Host.resetStatics runs after every test so that static state left by one test does not
        // reach the next.
        Host.resetStatics();
    }

    @Before
    public void bindableService() {
        // The service's own binder is registered for bindService on the ChattingService component,
        // so a bind made by the activity under test gets connected.
        ChattingService service = Robolectric.setupService(ChattingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChattingService.class), service.onBind(null));
    }

    private EditInfoActivity open(String type, String prev) {
        Intent intent = new Intent(app, EditInfoActivity.class).putExtra("type", type).putExtra("prev", prev);
        // setup() takes the activity through create, start and resume, so its views exist before
        // text is typed into them.
        return Robolectric.buildActivity(EditInfoActivity.class, intent).setup().get();
    }

    /** Taps Done; returns the toast shown, or null. */
    private static String done(EditInfoActivity activity) {
        // Clearing first means a toast from an earlier attempt on the same activity is never
        // returned; null means this tap showed none.
        ShadowToast.reset();
        // A RoboMenuItem with the Done id is passed straight to onOptionsItemSelected, so no menu
        // has to be inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_btn_done));
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(EditInfoActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void passwordRulesAndTheCurrentPasswordCheck() {
        GlobalSharedPreference.setPassword(app, "alice1234");
        EditInfoActivity edit = open("password", "");
        // Each row gives the current password, the new password, the confirmation and the toast
        // expected for them. Both letters-only and the four-character "ab12" are expected to get
        // the policy message.
        String[][] refused = {
                // current, new, confirmation, the toast
                {"alice1234", "onlyletters", "onlyletters", app.getString(R.string.edit_info_password_policy)},
                {"", "newpass5678", "newpass5678", app.getString(R.string.password_error_empty)},
                {"wrong1234", "newpass5678", "newpass5678", app.getString(R.string.password_error_wrong)},
                {"alice1234", "newpass5678", "newpass9999", app.getString(R.string.password_error_different)},
                {"alice1234", "alice1234", "alice1234", app.getString(R.string.password_error_same_password)},
                {"alice1234", "ab12", "ab12", app.getString(R.string.edit_info_password_policy)},
        };
        for (String[] attempt : refused) {
            type(edit, R.id.et_cur_password, attempt[0]);
            type(edit, R.id.et_edited_password, attempt[1]);
            type(edit, R.id.et_confirm_password, attempt[2]);
            // The new password is the assertion message, so a failure names the row that broke.
            assertEquals(attempt[1], attempt[3], done(edit));
            // A refusal keeps the activity open, which is why one activity serves every row of the
            // table.
            assertFalse(edit.isFinishing());
        }
        type(edit, R.id.et_cur_password, "alice1234");
        type(edit, R.id.et_edited_password, "newpass5678");
        type(edit, R.id.et_confirm_password, "newpass5678");
        // An accepted change shows no toast, finishes the activity and returns the new password as
        // "after".
        assertNull(done(edit));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("password", shadowOf(edit).getResultIntent().getStringExtra("type"));
        assertEquals("newpass5678", shadowOf(edit).getResultIntent().getStringExtra("after"));
    }

    @Test
    public void anEmailMustBeAnAddressAndAnUnchangedValueClosesWithoutResult() {
        EditInfoActivity edit = open("email", "alice@pelvomex.example");
        type(edit, R.id.et_modified, "alice at pelvomex");
        assertEquals(app.getString(R.string.info_email_wrong), done(edit));
        assertFalse(edit.isFinishing());
        // This value differs from prev only in letter case, and the expected RESULT_CANCELED shows
        // it is treated as unchanged.
        type(edit, R.id.et_modified, "ALICE@pelvomex.example");
        done(edit);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        EditInfoActivity cleared = open("email", "alice@pelvomex.example");
        // An empty field is not refused as a malformed address; it is returned as an empty "after"
        // with RESULT_OK.
        type(cleared, R.id.et_modified, "");
        assertNull(done(cleared));
        assertEquals(Activity.RESULT_OK, shadowOf(cleared).getResultCode());
        assertEquals("", shadowOf(cleared).getResultIntent().getStringExtra("after"));
    }

    @Test
    public void anEmptyMobileNumberStartsFromTheDevicesOwnNumber() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With an empty prev, the field starts from the line number: "+821012345678" is expected
        // to be shown as "01012345678", the +82 replaced by a leading 0.
        shadowOf(telephony).setLine1Number("+821012345678");
        assertEquals("01012345678", ((EditText) open("mobile", "").findViewById(R.id.et_modified)).getText().toString());
        // A non-empty prev is shown exactly as given, hyphens included.
        assertEquals("010-1111-0101", ((EditText) open("mobile", "010-1111-0101").findViewById(R.id.et_modified)).getText().toString());
    }
}
