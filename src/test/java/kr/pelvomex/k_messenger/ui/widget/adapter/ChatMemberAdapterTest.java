/*
 * Opens the recipient dialog through DialogManager on a Robolectric activity with two readers,
 * only one of whom is also stored in the member table. It then checks the rows of the list the
 * dialog shows. The stored member's row takes the stored name and rank; the other keeps the name
 * from its MemberInfo and shows an empty rank. closeDatabase destroys the database helper so the
 * stored member does not reach other tests.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;

@RunWith(RobolectricTestRunner.class)
public class ChatMemberAdapterTest {

    @After
    public void closeDatabase() {
        Host.resetStatics();
        DatabaseHelper.destroy();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The "read by" dialog of a chat bubble: known members from the member table, others by the chat server's name. */
    @Test
    public void readersAreListedByTheirStoredNameAndRank() {
        // setup() runs the activity through create, start and resume, so the dialog has a live
        // window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper.getInstance().getMemberDao().create(
                new Member(7, 20, "lee", "Lee Stored", false, "Manager", null, 2, 0, null, null, 1));
        HashMap<Long, MemberInfo> readers = new HashMap<>();
        readers.put(20L, new MemberInfo(7, 20, "Lee"));
        readers.put(30L, new MemberInfo(7, 30, "Park"));

        DialogManager.showRecipientDialog(activity, readers);

        // The shadow hands back the alert dialog built last, and its custom view is the list.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // The readers come from a HashMap, so the row order is not fixed. Each row is therefore
        // matched by its item's member key rather than by its position.
        for (int i = 0; i < 2; i++) {
            View row = adapter.getView(i, null, list);
            if (((MemberInfo) adapter.getItem(i)).getMemberKey() == 20) {
                assertEquals("Lee Stored", text(row, R.id.tv_name));
                assertEquals("Manager", text(row, R.id.tv_rank));
            } else {
                assertEquals("Park", text(row, R.id.tv_name));
                // No stored row exists for key 30, so its rank text is empty.
                assertEquals("", text(row, R.id.tv_rank));
            }
            assertEquals(View.VISIBLE, row.findViewById(R.id.fl_profile_img_container).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.cb_add_member).getVisibility());
        }
    }
}
