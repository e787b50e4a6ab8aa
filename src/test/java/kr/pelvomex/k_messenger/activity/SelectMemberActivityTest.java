/*
 * Checks that the recipient picker, opened with two members already chosen, hands those members
 * and the target type back as its result. The test stores an enterprise id and user key, writes
 * three members through the database helper and binds a real ChattingService instance so the
 * activity can connect to it. It then starts the activity with the picker extras, presses the add
 * button and reads the result from the activity's shadow. Teardown clears Host's statics and the
 * database helper before the next test runs.
 */
package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

@RunWith(RobolectricTestRunner.class)
public class SelectMemberActivityTest {

    @After
    public void closeDatabase() {
        // Resets statics first and then destroys the helper, so the members written through
        // getInstance in this test do not carry over to the next one.
        Host.resetStatics();
        DatabaseHelper.destroy();
    }

    /** The memo screen's recipient picker (MessageWriteFragment's extras), confirmed as it opens. */
    @Test
    public void pickedRecipientsComeBackWithTheirTargetList() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalSharedPreference.setEnterpriseId(app, 1);
        GlobalSharedPreference.setUserKey(app, 100);
        // Key 100 matches the stored user key, so with exceptMe set it is the logged-in user and
        // is not expected back; 101 and 102 are the chosen ones.
        for (long key : new long[] {100, 101, 102}) {
            DatabaseHelper.getInstance().getMemberDao().create(
                    new Member(1, key, "u" + key, "User " + key, false, "Engineer", null, 2, 0, null, null, 1));
        }
        ChattingService service = Robolectric.setupService(ChattingService.class);
        // Without this the activity's bindService to ChattingService would have no binder to
        // connect to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChattingService.class), service.onBind(null));

        Intent intent = new Intent(app, SelectMemberActivity.class)
                .putExtra("selViewType", 400)
                .putExtra("msgTarType", 1)
                .putExtra("selectedMems", new long[] {101, 102})
                .putExtra("exceptMe", true);
        SelectMemberActivity activity = Robolectric.buildActivity(SelectMemberActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_add_msg_receiver).performClick();

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<Long> members = (List<Long>) shadow.getResultIntent().getSerializableExtra("members");
        // Compared as sets, so the order in which the picker returns the keys does not matter.
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), new HashSet<>(members));
        // The target type passed in (1) must come back unchanged; 0 is only the default used when
        // the extra is absent.
        assertEquals(1, shadow.getResultIntent().getIntExtra("msgTarType", 0));
    }
}
