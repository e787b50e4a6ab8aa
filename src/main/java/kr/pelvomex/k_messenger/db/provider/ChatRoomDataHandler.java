package kr.pelvomex.k_messenger.db.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.pelvomex.k_messenger.db.model.ChatRoom;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.Room;
import kr.pelvomex.k_messenger.model.response.Chat.Talk;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.DateDeserializer;

/**
 * Static helpers over the chat room table of CoolChatProvider. Like ChatMsgDataHandler, every
 * method filters on enterprise_id and user_key read from GlobalSharedPreference at call time, so
 * only the rooms of the account currently stored there are seen or changed. Dates are stored as
 * epoch milliseconds.
 */
public class ChatRoomDataHandler
{
	private static final String TAG = "ChatRoomDataHandler";

	private static final String SELECTION_ACCOUNT = "enterprise_id = ? AND user_key = ?";
	private static final String SELECTION_ROOM = "enterprise_id = ? AND user_key = ? AND roomId = ?";

	private static String[] accountArgs(Context context)
	{
		return new String[] {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)) };
	}

	private static String[] roomArgs(Context context, long roomId)
	{
		return new String[] {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId) };
	}

	private static long getTime(Date date)
	{
		return date == null ? 0 : date.getTime();
	}

	/**
	 * The names of the members in the room, "|name|name|", which the room search matches.
	 */
	private static String getMemberNames(String members)
	{
		return ChatUtils.serializeMemberInfoOnlyName(ChatUtils.getMemberInfoList(members));
	}

	/**
	 * Every column that a room from the server sets. draftMsg is not among them, so an update keeps
	 * the draft. title and members are NOT NULL columns: a missing value is stored as "".
	 */
	private static ContentValues getRoomValues(ChatRoom room)
	{
		ContentValues values = new ContentValues();

		values.put("roomId", room.getRoom());
		values.put("members", StringUtils.defaultString(room.getMembers()));
		values.put("type", room.getType());
		values.put("totalMember", room.getTotalMember());
		values.put("createdAt", getTime(room.getCreatedAt()));
		values.put("updatedAt", getTime(room.getUpdatedAt()));
		values.put("title", StringUtils.defaultString(room.getTitle()));
		values.put("logType", room.getLogType());
		values.put("titleChatId", room.getTitleChatId());
		values.put("titleOwnerId", room.getTitleOwnerId());
		values.put("unread", room.getUnread());
		values.put("notiAllow", room.getNotiAllow());
		values.put("usrRoomName", room.getRoomName());
		values.put("memberNames", getMemberNames(room.getMembers()));

		return values;
	}

	private static ContentValues getInsertValues(Context context, ChatRoom room)
	{
		ContentValues values = getRoomValues(room);
		values.put("enterprise_id", GlobalSharedPreference.getEnterpriseId(context));
		values.put("user_key", GlobalSharedPreference.getUserKey(context));
		return values;
	}

	/**
	 * Stores the room as a new row. A row with the same roomId is replaced (the table's UNIQUE
	 * constraint), which also clears its draft.
	 */
	public static void insertRoom(Context context, ChatRoom room)
	{
		context.getContentResolver().insert(CoolChatProvider.ChatRoomTable.CONTENT_URI, getInsertValues(context, room));
	}

	/**
	 * Overwrites the stored room with the server's values, keeping its draft.
	 */
	public static void updateRoom(Context context, ChatRoom room)
	{
		context.getContentResolver().update(CoolChatProvider.ChatRoomTable.CONTENT_URI, getRoomValues(room), SELECTION_ROOM, roomArgs(context, room.getRoom()));
	}

	/**
	 * Stores the rooms of the room list in one bulkInsert. A null context or list is logged and
	 * skipped.
	 */
	public static void bulkInsertRoom(Context context, List<Room> rooms)
	{
		if (context == null || rooms == null) { Log.e(TAG, "bulkInsertRoom() : nullpointerException"); return; }

		ContentValues[] values = new ContentValues[rooms.size()];

		for (int i = 0; i < rooms.size(); i++)
		{
			values[i] = getInsertValues(context, ChatRoom.of(rooms.get(i)));
		}

		context.getContentResolver().bulkInsert(CoolChatProvider.ChatRoomTable.CONTENT_URI, values);
	}

	/**
	 * Every stored room of the account, newest first, rebuilt as the server's Room (by field
	 * name, as Gson reads the room list). The list is empty, never null, when nothing is stored.
	 */
	public static List<Room> getAllRoom(Context context)
	{
		List<Room> rooms = new ArrayList<>();
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null, SELECTION_ACCOUNT, accountArgs(context), "updatedAt DESC");

		if (cursor == null)
		{
			return rooms;
		}

		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

		while (cursor.moveToNext())
		{
			JsonObject room = new JsonObject();
			room.addProperty("room", cursor.getLong(cursor.getColumnIndexOrThrow("roomId")));
			room.addProperty("members", cursor.getString(cursor.getColumnIndexOrThrow("members")));
			room.addProperty("type", cursor.getInt(cursor.getColumnIndexOrThrow("type")));
			room.addProperty("totalMember", cursor.getInt(cursor.getColumnIndexOrThrow("totalMember")));
			room.addProperty("createdAt", cursor.getLong(cursor.getColumnIndexOrThrow("createdAt")));
			room.addProperty("updatedAt", cursor.getLong(cursor.getColumnIndexOrThrow("updatedAt")));
			room.addProperty("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
			room.addProperty("logType", cursor.getInt(cursor.getColumnIndexOrThrow("logType")));
			room.addProperty("titleChatId", cursor.getLong(cursor.getColumnIndexOrThrow("titleChatId")));
			room.addProperty("titleOwnerId", cursor.getLong(cursor.getColumnIndexOrThrow("titleOwnerId")));
			room.addProperty("unread", cursor.getInt(cursor.getColumnIndexOrThrow("unread")));
			room.addProperty("notiAllow", cursor.getInt(cursor.getColumnIndexOrThrow("notiAllow")));
			room.addProperty("usrRoomName", cursor.getString(cursor.getColumnIndexOrThrow("usrRoomName")));
			rooms.add(gson.fromJson(room, Room.class));
		}
		cursor.close();

		return rooms;
	}

	/**
	 * True when the room is stored, false also when the cursor is null.
	 */
	public static boolean isRoomExist(Context context, long roomId)
	{
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, null, SELECTION_ROOM, roomArgs(context, roomId), null);
		boolean result = false;

		if (cursor != null)
		{
			result = cursor.moveToFirst();
			cursor.close();
		}

		return result;
	}

	public static void deleteRoom(Context context, long roomId)
	{
		context.getContentResolver().delete(CoolChatProvider.ChatRoomTable.CONTENT_URI, SELECTION_ROOM, roomArgs(context, roomId));
	}

	/**
	 * Deletes the rooms whose last update (updatedAt, epoch milliseconds) is before the cutoff.
	 */
	public static void deleteExpiredRoom(Context context, long cutoffMillis)
	{
		String selection = SELECTION_ACCOUNT + " AND updatedAt < ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(cutoffMillis) };
		context.getContentResolver().delete(CoolChatProvider.ChatRoomTable.CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * One column of the stored room as a cursor positioned on it, or null when the room is not
	 * stored. The caller closes it.
	 */
	private static Cursor queryRoomColumn(Context context, long roomId, String column)
	{
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, new String[] {column}, SELECTION_ROOM, roomArgs(context, roomId), null);

		if (cursor != null && !cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}

		return cursor;
	}

	private static int getRoomInt(Context context, long roomId, String column, int defaultValue)
	{
		Cursor cursor = queryRoomColumn(context, roomId, column);
		int value = defaultValue;

		if (cursor != null)
		{
			value = cursor.getInt(0);
			cursor.close();
		}

		return value;
	}

	private static String getRoomString(Context context, long roomId, String column)
	{
		Cursor cursor = queryRoomColumn(context, roomId, column);
		String value = null;

		if (cursor != null)
		{
			value = cursor.getString(0);
			cursor.close();
		}

		return value;
	}

	private static void updateRoomValues(Context context, long roomId, ContentValues values)
	{
		context.getContentResolver().update(CoolChatProvider.ChatRoomTable.CONTENT_URI, values, SELECTION_ROOM, roomArgs(context, roomId));
	}

	/**
	 * The room's type, or -1 when the room is not stored yet.
	 */
	public static int getRoomType(Context context, long roomId)
	{
		return getRoomInt(context, roomId, "type", -1);
	}

	/**
	 * The member string "|enterId|memberKey|name|...|", or null when the room is not stored.
	 */
	public static String getRoomMembers(Context context, long roomId)
	{
		return getRoomString(context, roomId, "members");
	}

	/**
	 * Stores the member string together with the member names that the room search reads.
	 */
	public static void updateRoomMembers(Context context, long roomId, String members)
	{
		ContentValues values = new ContentValues();

		values.put("members", StringUtils.defaultString(members));
		values.put("memberNames", getMemberNames(members));
		updateRoomValues(context, roomId, values);
	}

	/**
	 * The name this user gave the room, empty or null when none.
	 */
	public static String getRoomName(Context context, long roomId)
	{
		return getRoomString(context, roomId, "usrRoomName");
	}

	public static void updateRoomName(Context context, long roomId, String roomName)
	{
		ContentValues values = new ContentValues();

		values.put("usrRoomName", roomName);
		updateRoomValues(context, roomId, values);
	}

	/**
	 * 1 when the room's notifications are on. A room not stored yet answers 1, the table's default.
	 */
	public static int getNotiAllow(Context context, long roomId)
	{
		return getRoomInt(context, roomId, "notiAllow", 1);
	}

	public static void setNotiAllow(Context context, long roomId, int status)
	{
		ContentValues values = new ContentValues();

		values.put("notiAllow", status);
		updateRoomValues(context, roomId, values);
	}

	public static int getRoomUnreadCount(Context context, long roomId)
	{
		return getRoomInt(context, roomId, "unread", 0);
	}

	public static void setRoomUnreadCount(Context context, long roomId, int unread)
	{
		ContentValues values = new ContentValues();

		values.put("unread", unread);
		updateRoomValues(context, roomId, values);
	}

	/**
	 * The sum of the unread counts of every stored room of the account.
	 */
	public static int getAllRoomUnreadCount(Context context)
	{
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatRoomTable.CONTENT_URI, new String[] {"unread"}, SELECTION_ACCOUNT, accountArgs(context), null);
		int count = 0;

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				count += cursor.getInt(0);
			}
			cursor.close();
		}

		return count;
	}

	/**
	 * Makes the talk the room's last chat: its text (as received), type, id, sender and time. With
	 * increaseUnread the room's unread count goes up by one.
	 */
	public static void updateRoomByTalk(Context context, Talk talk, boolean increaseUnread)
	{
		ChatData chatData = talk.getChatData();
		ContentValues values = new ContentValues();

		values.put("title", StringUtils.defaultString(chatData.getMsg()));
		values.put("logType", chatData.getType());
		values.put("titleChatId", chatData.getChatId());
		values.put("titleOwnerId", chatData.getSender());
		values.put("updatedAt", getTime(chatData.getCreatedAt()));

		if (increaseUnread)
		{
			values.put("unread", getRoomInt(context, talk.getRoom(), "unread", 0) + 1);
		}

		updateRoomValues(context, talk.getRoom(), values);
	}
}
