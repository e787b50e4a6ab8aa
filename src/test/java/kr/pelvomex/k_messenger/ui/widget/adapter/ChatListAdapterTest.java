/*
 * Stores four rooms for enterprise 7 and user 10 through ChatRoomDataHandler and reads them back
 * through the content provider cursor. ChatListAdapter is driven over that cursor to check each
 * row's views, the group-image service request a bound row starts, the wording of the last chat
 * and the edit-mode check list. setUp stores the enterprise and user keys in shared preferences
 * before any row is built. closeDatabase tears everything down so the next test starts from an
 * empty store.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Date;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.ChatRoom;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.fragment.ChatListFragment;
import kr.pelvomex.k_messenger.service.GroupImageService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/**
 * The chat list rows over the stored rooms, queried the way ChatListFragment does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListAdapterTest {

    private Context context;
    private ChatListAdapter adapter;
    private ListView listView;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Key 10 becomes the user's own. Room 100's members 10, 20 and 30 then show as the names
        // of 20 and 30, and its image request carries ids 20 and 30.
        GlobalSharedPreference.setEnterpriseId(context, 7);
        GlobalSharedPreference.setUserKey(context, 10);
        // a secret room without a name, its notifications off, a named room, and rooms whose last chat is a sticker and a file
        ChatRoomDataHandler.insertRoom(context, new ChatRoom(100, "|7|10|Kim|7|20|Lee|7|30|Park|", 2, 3,
                new Date(1000), new Date(2000), "see you", 1, 500, 20, 4, 0, ""));
        ChatRoomDataHandler.insertRoom(context, new ChatRoom(200, "|7|10|Kim|7|20|Lee|", 1, 2,
                new Date(1000), new Date(1000), "hello", 1, 400, 20, 0, 1, "Team"));
        ChatRoomDataHandler.insertRoom(context, new ChatRoom(300, "|7|10|Kim|7|20|Lee|", 1, 2,
                new Date(500), new Date(900), "{\"sticker\":{\"id\":\"1\",\"num\":3}}", 3, 300, 20, 0, 1, ""));
        ChatRoomDataHandler.insertRoom(context, new ChatRoom(400, "|7|10|Kim|7|30|Park|", 1, 2,
                new Date(500), new Date(800), "{\"id\":5,\"name\":\"photo.jpg\",\"length\":10}", 20, 200, 30, 0, 1, ""));

        // With updatedAt DESC the tests expect rooms 100, 200, 300 and 400 at positions 0 to 3.
        // The last-chat test relies on that order for the sticker and file rooms.
        Cursor c = context.getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null,
                "enterprise_id = ? AND user_key = ?", new String[] {"7", "10"}, "updatedAt DESC");
        adapter = new ChatListAdapter(context, c, true);
        listView = new ListView(context);
        adapter.setListView(listView);
    }

    @After
    public void closeDatabase() {
        // The order is: statics reset, the adapter drops its cursor, then the database helper is
        // destroyed. This way no open cursor outlives the database.
        Host.resetStatics();
        adapter.changeCursor(null);
        DatabaseHelper.destroy();
    }

    private View row(int position) {
        // A null convertView makes every call build a fresh row, so each row() call is a new bind
        // of that position.
        return adapter.getView(position, null, listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowShowsTheRoomAndAsksForItsGroupImage() {
        assertEquals(4, adapter.getCount());
        assertEquals(100, adapter.getItemId(0));
        assertEquals(200, adapter.getItemId(1));

        View secret = row(0);
        assertEquals("the other members' names", "Lee, Park", text(secret, R.id.tv_chat_room_name));
        // Room 100 was stored with 4 unread. Room 200, stored with 0, hides the counter, as
        // checked further down.
        assertEquals("4", text(secret, R.id.tv_chat_room_unread));
        assertEquals(View.VISIBLE, secret.findViewById(R.id.tv_chat_room_unread).getVisibility());
        assertEquals(View.VISIBLE, secret.findViewById(R.id.iv_chat_room_noti_off).getVisibility());
        assertEquals(View.VISIBLE, secret.findViewById(R.id.iv_chat_room_secret).getVisibility());
        assertEquals(View.GONE, secret.findViewById(R.id.cb_chat_room_check).getVisibility());

        // Binding row 0 started the image request. The shadow application records started services
        // in order, and getNextStartedService takes them off one at a time.
        Intent request = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GroupImageService.ACTION_GENERATE_GROUP_IMAGE, request.getAction());
        assertEquals(100, request.getLongExtra(GroupImageService.EXTRA_ROOM_ID_LONG, -1));
        assertArrayEquals("without the user's own key", new long[] {20, 30},
                request.getLongArrayExtra(GroupImageService.EXTRA_MEMBER_IDS_LONG_ARRAY));

        View named = row(1);
        assertEquals("Team", text(named, R.id.tv_chat_room_name));
        assertEquals(View.GONE, named.findViewById(R.id.tv_chat_room_unread).getVisibility());
        assertEquals(View.GONE, named.findViewById(R.id.iv_chat_room_noti_off).getVisibility());
        assertEquals(View.GONE, named.findViewById(R.id.iv_chat_room_secret).getVisibility());

        // Room 100 is bound a second time. Once room 200's request from the row(1) call is taken
        // off, the queue is empty, so the second bind started nothing new.
        row(0);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // room 200's request
        assertNull("asked once per room", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void lastChatIsWordedAsItsNotification() {
        // Room 100, the secret room, shows a fixed sentence instead of its stored "see you". Room
        // 300's sticker JSON reads "(Sticker)", and room 400's file JSON, naming a .jpg, reads
        // "Picture".
        assertEquals(Arrays.asList("You have a new chat message.", "hello", "(Sticker)", "Picture"),
                Arrays.asList(text(row(0), R.id.tv_chat_room_title), text(row(1), R.id.tv_chat_room_title),
                        text(row(2), R.id.tv_chat_room_title), text(row(3), R.id.tv_chat_room_title)));
    }

    @Test
    public void editModeChecksRoomsInTheOrderTheyWereChecked() {
        // Checks are kept in the order given, 200 then 100. Checking 300 twice leaves it out of
        // the list, so a second setCheck on a room unchecks it.
        adapter.setViewType(ChatListFragment.TYPE_EDIT);
        adapter.setCheck(200);
        adapter.setCheck(100);
        adapter.setCheck(300);
        adapter.setCheck(300);

        assertEquals(Arrays.asList(200L, 100L), adapter.getCheckedRoomList());
        // Position 1 is room 200, one of the checked rooms, so its box is shown and ticked.
        CheckBox check = (CheckBox) row(1).findViewById(R.id.cb_chat_room_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals(true, check.isChecked());

        // resetCheckState empties the list, and a row bound afterwards shows its box unticked.
        adapter.resetCheckState();
        assertEquals(0, adapter.getCheckedRoomList().size());
        assertEquals(false, ((CheckBox) row(1).findViewById(R.id.cb_chat_room_check)).isChecked());
    }
}
