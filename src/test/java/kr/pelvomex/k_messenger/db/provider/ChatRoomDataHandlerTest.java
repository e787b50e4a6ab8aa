/*
 * Checks ChatRoomDataHandler's reads and writes against the chat room table, with enterprise 7 and
 * user key 10 set as the current account before each test. Every room comes from the room helper,
 * so a test varies only id, type and update time, and the unread sums below rest on the helper's
 * fixed values. countSearch counts matches on the room name or the member string, so a changed
 * member string shows up as a changed count. Host's static state is reset after each test.
 */
package kr.pelvomex.k_messenger.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.db.model.ChatRoom;
import kr.pelvomex.k_messenger.model.response.Chat.Room;
import kr.pelvomex.k_messenger.model.response.Chat.Talk;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/**
 * The chat room table, through CoolChatProvider as the manifest registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomDataHandlerTest {

    @After
    public void endProcess() {
        // Runs after every test so that static state held by Host does not carry over into the
        // next one.
        Host.resetStatics();
    }

    /**
     * Pipe-delimited member string; "Lee" occurs only here, so a search for it finds the room
     * until the members are replaced.
     */
    private static final String MEMBERS = "|7|10|Kim|7|20|Lee|";

    private Context context;

    @Before
    public void setUp() {
        // Every query here is scoped to this account: countSearch filters on enterprise 7 and user
        // 10, and roomOfNoOtherAccountIsSeen switches the user key to hide rooms.
        context = RuntimeEnvironment.getApplication();
        GlobalSharedPreference.setEnterpriseId(context, 7);
        GlobalSharedPreference.setUserKey(context, 10);
    }

    private static ChatRoom room(long id, int type, long updatedAt) {
        // The 3 is what the assertions treat as the unread count: room 100 set to 5 plus a new
        // room's 3 gives 8, and one talk on a new room gives 3 + 1.
        return new ChatRoom(id, MEMBERS, type, 2, new Date(updatedAt), new Date(updatedAt), "hi", 1, 500, 20, 3, 1, "Team");
    }

    private int countSearch(String keyword) {
        // the room search of ChatListFragment
        Cursor c = context.getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null,
                "enterprise_id = ? AND user_key = ? AND (usrRoomName LIKE ? OR memberNames LIKE ?)",
                new String[] {"7", "10", "%" + keyword + "%", "%" + keyword + "%"}, null);
        // The cursor is closed right after counting, so repeated searches in one test do not leave
        // cursors open.
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void roomIsStoredAndReadBack() {
        ChatRoomDataHandler.insertRoom(context, room(100, 2, 1000));

        assertTrue(ChatRoomDataHandler.isRoomExist(context, 100));
        assertEquals(2, ChatRoomDataHandler.getRoomType(context, 100));
        assertEquals(MEMBERS, ChatRoomDataHandler.getRoomMembers(context, 100));
        assertEquals("Team", ChatRoomDataHandler.getRoomName(context, 100));
        // Matches through memberNames only, since the room's name is "Team".
        assertEquals(1, countSearch("Lee"));

        ChatRoomDataHandler.setNotiAllow(context, 100, 0);
        ChatRoomDataHandler.updateRoomName(context, 100, "Renamed");
        ChatRoomDataHandler.updateRoomMembers(context, 100, "|7|10|Kim|7|30|Park|");
        ChatRoomDataHandler.setRoomUnreadCount(context, 100, 5);

        assertEquals(0, ChatRoomDataHandler.getNotiAllow(context, 100));
        assertEquals("Renamed", ChatRoomDataHandler.getRoomName(context, 100));
        // The replaced member string drops Lee and adds Park, so the two counts flip from the
        // earlier search.
        assertEquals(0, countSearch("Lee"));
        assertEquals(1, countSearch("Park"));

        ChatRoomDataHandler.insertRoom(context, room(101, 1, 1000));
        // Room 101 keeps its initial 3 while room 100 was set to 5, and the total sums both.
        assertEquals(5 + 3, ChatRoomDataHandler.getAllRoomUnreadCount(context));
    }

    @Test
    public void roomOfNoOtherAccountIsSeen() {
        ChatRoomDataHandler.insertRoom(context, room(100, 2, 1000));

        // An unknown id gives -1 from getRoomType and false from isRoomExist instead of failing.
        assertEquals(-1, ChatRoomDataHandler.getRoomType(context, 999));
        assertFalse(ChatRoomDataHandler.isRoomExist(context, 999));

        GlobalSharedPreference.setUserKey(context, 11);
        // Under user key 11, room 100 is hidden from both the type lookup and the unread total,
        // though it is still stored for user 10.
        assertEquals(-1, ChatRoomDataHandler.getRoomType(context, 100));
        assertEquals(0, ChatRoomDataHandler.getAllRoomUnreadCount(context));
    }

    @Test
    public void roomListFromTheServerIsStoredAndListed() {
        // Gson maps the server's JSON into Room objects; their unread values 2 and 4 give the
        // total of 6 checked below.
        List<Room> rooms = new Gson().fromJson("[{\"room\":1,\"members\":\"" + MEMBERS + "\",\"type\":1,\"unread\":2},"
                + "{\"room\":2,\"members\":\"|7|10|Kim|\",\"type\":2,\"unread\":4}]", new TypeToken<List<Room>>() {}.getType());

        ChatRoomDataHandler.bulkInsertRoom(context, rooms);

        List<Room> stored = ChatRoomDataHandler.getAllRoom(context);
        assertEquals(2, stored.size());
        assertEquals(6, ChatRoomDataHandler.getAllRoomUnreadCount(context));
        assertEquals(2, ChatRoomDataHandler.getRoomType(context, 2));
        // The stored order is not fixed, so the member check picks whichever entry holds room 1.
        assertEquals(MEMBERS, stored.get(stored.get(0).getRoom() == 1 ? 0 : 1).getMembers());
    }

    @Test
    public void talkBecomesTheRoomsLastChat() {
        ChatRoomDataHandler.insertRoom(context, room(100, 1, 1000));
        Talk talk = new Gson().fromJson("{\"room\":100,\"chatData\":{\"chatId\":501,\"msg\":\"new\",\"sender\":20,\"type\":1}}", Talk.class);

        // The same talk applied with both flag values raises unread by only one in total, and the
        // title fields come from its chatData.
        ChatRoomDataHandler.updateRoomByTalk(context, talk, true);
        ChatRoomDataHandler.updateRoomByTalk(context, talk, false);

        Cursor c = context.getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null,
                "roomId = ?", new String[] {"100"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("new", c.getString(c.getColumnIndexOrThrow("title")));
        assertEquals(501, c.getLong(c.getColumnIndexOrThrow("titleChatId")));
        assertEquals(20, c.getLong(c.getColumnIndexOrThrow("titleOwnerId")));
        assertEquals(3 + 1, c.getInt(c.getColumnIndexOrThrow("unread")));
        c.close();
    }

    @Test
    public void expiredRoomsAreDeleted() {
        ChatRoomDataHandler.insertRoom(context, room(100, 1, 1000));
        ChatRoomDataHandler.insertRoom(context, room(101, 1, 5000));

        // The cutoff 2000 lies between the update times 1000 and 5000, so only room 100 counts as
        // expired.
        ChatRoomDataHandler.deleteExpiredRoom(context, 2000);

        assertFalse(ChatRoomDataHandler.isRoomExist(context, 100));
        assertTrue(ChatRoomDataHandler.isRoomExist(context, 101));
    }
}
