/*
 * Reads and writes chat message rows through the content provider URI
 * CoolChatProvider.ChatMsgTable.CONTENT_URI, with one static helper per lookup or change. Nearly
 * every query, update and delete is scoped to the current account by adding enterprise_id and
 * user_key from GlobalSharedPreference to the selection, so the values stored there must be set
 * before calling in. Inserts stamp those same two values onto each row, which is what lets the
 * scoped lookups find the rows later. Single-value reads open a cursor, take its first or last
 * row, close it and fall back to 0, -1 or null when nothing matches.
 */
package kr.pelvomex.k_messenger.db.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.pelvomex.k_messenger.db.model.ChatMsg;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/**
 * Holds only static helpers and no state of its own; every call rereads the account ids from
 * GlobalSharedPreference, so an account switch takes effect on the next call.
 */
public class ChatMsgDataHandler
{
	/**
	 * Log tag used by the null and range checks below.
	 */
	private static final String TAG = "ChatMsgDataHandler";

	/**
	 * Marks the row with this usrChatPK as failed by setting failCount to exactly 1, whatever
	 * count it held before; no other column changes, and rows with the same usrChatPK under
	 * another account are left alone by the scoped selection.
	 */
	@Deprecated public static void setMsgFail(Context context, String usrChatPK)
	{
		String selection = "enterprise_id = ? AND user_key = ? AND usrChatPK = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)),usrChatPK };
		ContentValues values = new ContentValues();

		values.put("failCount", 1);
		context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Returns the open cursor over the room's rows whose type equals ChatData.TYPE_TEMP_MSG, with
	 * all columns in the provider's default order; the caller owns the cursor and must close it,
	 * and must also handle a null result from the resolver.
	 */
	public static Cursor getTempMsgs(Context context, long roomId)
	{
		Cursor cursor = null;
		String selection = "enterprise_id = ? AND user_key = ? AND " +
				"roomId = ? AND type = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId), String.valueOf(ChatData.TYPE_TEMP_MSG) };
		cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, null);

		return cursor;
	}

	/**
	 * Writes one row per message, copying its fields and tagging it with the current enterprise_id
	 * and user_key. msg.getCreatedAt() must not be null, because its getTime() millis are what
	 * goes into createdAt. visibility is forced to 1, so a new row starts visible whatever the
	 * message holds; isCanceled and progressRate are not put here and take whatever the table
	 * gives them.
	 */
	public static void insertChatMsg(Context context, ChatMsg msg)
	{
		ContentValues insertValues = new ContentValues();
		insertValues.put("enterprise_id", GlobalSharedPreference.getEnterpriseId(context));
		insertValues.put("user_key", GlobalSharedPreference.getUserKey(context));
		insertValues.put("prevId", msg.getPrevId());
		insertValues.put("filePrevId", msg.getFilePrevId());
		insertValues.put("chatId", msg.getChatId());
		insertValues.put("isSending", msg.isSending());
		insertValues.put("msg", msg.getMsg());
		insertValues.put("longMsg", msg.getLongMsg());
		insertValues.put("sender", msg.getSender());
		insertValues.put("type", msg.getType());
		insertValues.put("userCount", msg.getUserCount());
		insertValues.put("createdAt", msg.getCreatedAt().getTime());
		insertValues.put("roomId", msg.getRoom());
		insertValues.put("usrChatPK", msg.getUsrChatPK());
		insertValues.put("failCount", msg.getFailCount());
		insertValues.put("originUri", msg.getOriginUri());
		insertValues.put("visibility", 1);

		context.getContentResolver().insert(CoolChatProvider.ChatMsgTable.CONTENT_URI, insertValues);
	}

	/**
	 * Uses the same column mapping as insertChatMsg but builds an array and hands it to one
	 * bulkInsert call. A null context or list logs and returns without writing anything; a null
	 * element in the list throws as soon as its getters are called.
	 */
	public static void bulkInsertChatMsgs(Context context, List<ChatMsg> msgs)
	{
		if (context == null || msgs == null) { Log.e(TAG, "bulkInsertChatMsgs() : nullpointerException"); return; }

		ContentResolver resolver = context.getContentResolver();
		ContentValues[] values = new ContentValues[msgs.size()];
		// The account ids are read once before the loop, so every row in the batch gets the same
		// pair even if the preferences change while the loop runs.
		int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
		long userKey = GlobalSharedPreference.getUserKey(context);

		for (int i = 0; i < msgs.size(); i++)
		{
			ChatMsg msg = msgs.get(i);
			ContentValues v = new ContentValues();

			v.put("enterprise_id", enterpriseId);
			v.put("user_key", userKey);
			v.put("prevId", msg.getPrevId());
			v.put("filePrevId", msg.getFilePrevId());
			v.put("chatId", msg.getChatId());
			v.put("isSending", msg.isSending());
			v.put("msg", msg.getMsg());
			v.put("longMsg", msg.getLongMsg());
			v.put("sender", msg.getSender());
			v.put("type", msg.getType());
			v.put("userCount", msg.getUserCount());
			v.put("createdAt", msg.getCreatedAt().getTime());
			v.put("roomId", msg.getRoom());
			v.put("usrChatPK", msg.getUsrChatPK());
			v.put("failCount", msg.getFailCount());
			v.put("originUri", msg.getOriginUri());
			v.put("visibility", 1);

			// Index i in values matches index i in msgs, so the array has no gaps when it reaches
			// bulkInsert.
			values[i] = v;
		}

		resolver.bulkInsert(CoolChatProvider.ChatMsgTable.CONTENT_URI, values);
	}

	/**
	 * Overwrites every message column of the row matched by usrChatPK with the values from msg,
	 * including chatId and usrChatPK themselves. enterprise_id and user_key are kept, visibility
	 * is reset to 1, and isCanceled and progressRate are not touched. As with the insert,
	 * createdAt must be non-null.
	 */
	public static void updateChatMsg(Context context, ChatMsg msg)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"usrChatPK = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(msg.getUsrChatPK()) };

		ContentValues updateValues = new ContentValues();

		updateValues.put("prevId", msg.getPrevId());
		updateValues.put("filePrevId", msg.getFilePrevId());
		updateValues.put("chatId", msg.getChatId());
		updateValues.put("isSending", msg.isSending());
		updateValues.put("msg", msg.getMsg());
		updateValues.put("longMsg", msg.getLongMsg());
		updateValues.put("sender", msg.getSender());
		updateValues.put("type", msg.getType());
		updateValues.put("userCount", msg.getUserCount());
		updateValues.put("createdAt", msg.getCreatedAt().getTime());
		updateValues.put("roomId", msg.getRoom());
		updateValues.put("usrChatPK", msg.getUsrChatPK());
		updateValues.put("failCount", msg.getFailCount());
		updateValues.put("originUri", msg.getOriginUri());
		updateValues.put("visibility", 1);

		context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, updateValues, selection, selectionArgs);
	}

	/**
	 * Deletes every row of the current account whose usrChatPK equals the given key; if several
	 * rows share the key, all of them go.
	 */
	public static void removeReqTalk(Context context, String userChatPk)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"usrChatPK = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), userChatPk };
		context.getContentResolver().delete(CoolChatProvider.ChatMsgTable.CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * Deletes by chatId instead of usrChatPK, again removing every matching row of the current
	 * account.
	 */
	public static void deleteMsg(Context context, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		context.getContentResolver().delete(CoolChatProvider.ChatMsgTable.CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * Looks up originUri by usrChatPK. Because of the chatId ASC ordering, when several rows share
	 * the key the one with the lowest chatId wins; no match or a null cursor gives null.
	 */
	public static String getOriginUri(Context context, String usrChatPK)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"usrChatPK = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), usrChatPK };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		String uri = null;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				uri = cursor.getString(cursor.getColumnIndexOrThrow("originUri"));
			}
			cursor.close();
		}

		return uri;
	}

	/**
	 * True when at least one row of the current account has this usrChatPK; moveToFirst on an
	 * empty cursor gives false, and a null cursor also leaves false.
	 */
	public static boolean hasUserChatPk(Context context, String userChatPk)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"usrChatPK = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), userChatPk };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		boolean result = false;

		if(cursor != null)
		{
			result = cursor.moveToFirst();
			cursor.close();
		}

		return result;
	}

	/**
	 * Sends a change notification for the message URI with a null observer, so no observer is
	 * skipped and cursors or loaders watching the URI can reload even though nothing was written.
	 */
	public static void refreshChatMsgDB(Context context)
	{
		context.getContentResolver().notifyChange(CoolChatProvider.ChatMsgTable.CONTENT_URI, null);
	}

	/**
	 * Sets progressRate and also replaces msg on the rows with this chatId; a null msg is put into
	 * the values as null instead of being left out, so the old text is not kept.
	 */
	public static void updateProgress(Context context, long chatId, int progressRate, String msg)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		ContentValues values = new ContentValues();

		values.put("progressRate", progressRate);
		values.put("msg", msg);
		context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Changes only originUri on the rows with this chatId; a null uri is put into the values as
	 * null.
	 */
	public static void updateOriginUri(Context context, long chatId, String uri)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		ContentValues values = new ContentValues();

		values.put("originUri", uri);

		context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Differs from the usrChatPK overload only in the key column; the chatId ASC order decides the
	 * winner only if chatId repeats.
	 */
	public static String getOriginUri(Context context, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		String uri = null;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				uri = cursor.getString(cursor.getColumnIndexOrThrow("originUri"));
			}
			cursor.close();
		}

		return uri;
	}

	/**
	 * Returns only each row's msg text, not whole messages, for rows of every type in the room, in
	 * ascending chatId order; an empty room gives an empty list, never null. Example: rows with
	 * chatId 12, 7 and 30 come back as the texts of 7, 12 and 30.
	 */
	public static List<String> getChatMsgsByRoomId(Context context, long roomId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"roomId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		List<String> msg = new ArrayList<>();

		if(cursor != null)
		{
			cursor.getCount();
			if(cursor.moveToFirst())
			{
				do
				{
					msg.add(cursor.getString(cursor.getColumnIndexOrThrow("msg")));
				}while (cursor.moveToNext());
			}
			cursor.close();
		}

		return msg;
	}

	/**
	 * Returns the roomId stored for this chatId, or 0 when no row matches, so callers cannot tell
	 * a missing row from a stored 0.
	 */
	public static long getRoomId(Context context, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		long roomId = 0;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
			}
			cursor.close();
		}

		return roomId;
	}

	/**
	 * Same pattern as getRoomId for the sender column; here too 0 covers the not-found case.
	 */
	public static long getSenderId(Context context, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		long senderId = 0;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				senderId = cursor.getLong(cursor.getColumnIndexOrThrow("sender"));
			}
			cursor.close();
		}

		return senderId;
	}

	/**
	 * Sets only isCanceled on the rows with this chatId; the Boolean goes into ContentValues as
	 * is, and the provider decides how it is stored.
	 */
	public static void setCanceled(Context context, long chatId, boolean canceled)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		ContentValues values = new ContentValues();

		values.put("isCanceled", canceled);
		context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Sets isSending alone for the chatId, leaving failCount and the other columns as they are.
	 */
	public static void setSending(Context context, long chatId, boolean isSending)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		ContentValues values = new ContentValues();

		values.put("isSending", isSending);
		context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Returns the msg text of the row with this chatId, or null when no row matches or the stored
	 * text is itself null.
	 */
	public static String getChatMsg(Context context, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		String msg = null;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
			}
			cursor.close();
		}

		return msg;
	}

	/**
	 * Same existence test as hasUserChatPk, but keyed by chatId.
	 */
	public static boolean isExist(Context context, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		boolean result = false;

		if(cursor != null)
		{
			result = cursor.moveToFirst();
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns createdAt as the epoch millis that insertChatMsg stored through getTime(), or 0 if
	 * no row matches; new Date(value) gives the original time back.
	 */
	public static long getCreateAt(Context context, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		long createAt = 0;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				createAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
			}
			cursor.close();
		}

		return createAt;
	}

	/**
	 * The type > 0 clause drops rows whose type is 0 or negative, both here and in
	 * getAfterChatCount, getLastChatId and getChatIdFromLast. moveToFirst on the ascending order
	 * yields the smallest remaining chatId, or 0 if there is none.
	 */
	public static long getFirstChatId(Context context, long roomId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"roomId = ? AND " +
				"type > 0";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		long chatId = 0;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
			}
			cursor.close();
		}

		return chatId;
	}

	/**
	 * Counts the room's rows with type above 0 and chatId strictly greater than the given one.
	 * Example: qualifying chatIds 10, 20 and 30 with chatId 15 give 2, and chatId 30 gives 0.
	 * Unlike getCountGreaterThanChatId, rows of type 0 or below are ignored.
	 */
	public static int getAfterChatCount(Context context, long roomId, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"roomId = ? AND " +
				"chatId > ? AND " +
				"type > 0";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		int count = 0;

		if (cursor != null)
		{
			count = cursor.getCount();
			cursor.close();
		}

		return count;
	}

	/**
	 * moveToLast on the chatId ASC order lands on the largest chatId with type above 0; a room
	 * with no such row gives 0.
	 */
	public static long getLastChatId(Context context, long roomId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"roomId = ? AND " +
				"type > 0";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		long chatId = 0;

		if(cursor != null)
		{
			if(cursor.moveToLast())
			{
				chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
			}
			cursor.close();
		}

		return chatId;
	}

	/**
	 * The chatId of the count-th newest row with type above 0 in the room; count 1 gives
	 * getLastChatId. Returns 0 when the room has fewer such rows.
	 */
	public static long getChatIdFromLast(Context context, long roomId, int count)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"roomId = ? AND " +
				"type > 0";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId DESC");
		long chatId = 0;

		if(cursor != null)
		{
			// moveToPosition(count - 1) returns false for a negative index or one past the end, so
			// a count of 0 or below, or one above the row total, leaves 0. Example: descending
			// chatIds 50, 40, 30 and 20 with count 3 land on index 2 and return 30.
			if(cursor.moveToPosition(count - 1))
			{
				chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
			}
			cursor.close();
		}

		return chatId;
	}

	/**
	 * Same as getLastChatId but without the type filter, so it returns the largest chatId of any
	 * row in the room, including rows whose type is 0 or below.
	 */
	public static long getLastChatIdWithTempMsg(Context context, long roomId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"roomId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");
		long chatId = 0;

		if(cursor != null)
		{
			if(cursor.moveToLast())
			{
				chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
			}
			cursor.close();
		}

		return chatId;
	}

	/**
	 * Sets visibility to 1 or 0 on rows whose chatId equals roomKey within the current
	 * enterprise_id, and returns the number of rows the provider reports as updated. The selection
	 * has no user_key term. A null context logs and returns 0 without touching storage.
	 */
	public static int updateChatMsgVisibility(Context context, long roomKey, boolean visible)
	{
		if(context == null) { Log.e(TAG, "updateChatMsgVisibility (line 260): error nullpointerException"); return 0; }

		ContentResolver resolver = context.getContentResolver();
		String selection = "enterprise_id = ? AND chatId = ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(roomKey) };
		ContentValues values = new ContentValues();

		values.put("visibility", visible ? 1 :0);

		return resolver.update(CoolChatProvider.ChatMsgTable.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Logs and returns -1 for a null context or for a roomKey of 0 or below.
	 */
	public static long getOldestFilePrevId(Context context, long roomKey)
	{
		long filePrevId = -1;

		if(context == null) { Log.e(TAG, "getOldestFilePrevId() : nullpointerException"); return filePrevId; }
		if(roomKey <= 0) { Log.e(TAG, "getOldestFilePrevId() : invalid roomId : "+roomKey); return filePrevId; }

		context.getContentResolver();

		// no lookup is done; always -1 for a valid room
		return filePrevId;
	}

	/**
	 * Collects the chatIds of rows whose type equals ChatData.TYPE_MESSAGE or
	 * ChatData.TYPE_LONG_MESSAGE and whose msg contains searchWord anywhere, using LIKE with % on
	 * both sides; only msg is matched, not longMsg. The selection has no enterprise_id, user_key
	 * or roomId term, and the projection fetches only chatId.
	 */
	public static ArrayList<Long> searchChatMsg(Context context, String searchWord)
	{
		final String [] projection = {"chatId"};
		final String selection = "(" +
				"type = ? OR " +
				"type = ?" +
				") AND " +
				"msg LIKE ?";
		final String [] selectionArgs = {String.valueOf(ChatData.TYPE_MESSAGE), String.valueOf(ChatData.TYPE_LONG_MESSAGE),"%"+searchWord+"%" };

		final Cursor c = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, projection, selection, selectionArgs, "chatId ASC");

		// Stays null when the cursor is null or empty, so callers must check for null rather than
		// for an empty list; the list is created only once a first row exists.
		ArrayList<Long> chatIds = null;
		if (c != null)
		{
			if (c.moveToFirst())
			{
				chatIds = new ArrayList<>();
				long tempId;

				do
				{
					// chatId is the only projected column, so its index here is 0.
					tempId = c.getLong(c.getColumnIndex("chatId"));
					chatIds.add(tempId);
				}while(c.moveToNext());
			}
			c.close();
		}

		return chatIds;
	}

	/**
	 * Counts rows of every type in the room whose chatId is strictly above the given one; the sort
	 * order has no effect on the count. Example: chatIds 5, 8 and 9 with chatId 7 give 2.
	 */
	public static int getCountGreaterThanChatId(Context context, long roomKey, long chatId)
	{
		String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"roomId = ? AND " +
				"chatId > ?";
		String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomKey), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId");
		int count = 0;

		if(cursor != null)
		{
			count = cursor.getCount();

			cursor.close();
		}

		return count;
	}

	/**
	 * Builds ChatData objects for the room's rows whose type equals ChatData.TYPE_FILE, in
	 * ascending chatId order, and returns an empty list when there are none or the cursor is null.
	 * Only eight columns are carried over; longMsg, usrChatPK, failCount, originUri and the flags
	 * do not reach the result.
	 */
	public static ArrayList<ChatData> getAllFileChatDataList(Context context, long roomKey)
	{
		ArrayList<ChatData> chatDataList = new ArrayList<>();
		final String selection = "enterprise_id = ? AND " +
				"user_key = ? AND " +
				"roomId = ? AND " +
				"type = ?";
		final String [] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)), String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomKey), String.valueOf(ChatData.TYPE_FILE)};

		Cursor cursor = context.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, null, selection, selectionArgs, "chatId ASC");

		long chatId;
		long prevId;
		long filePrevId;
		String msg;
		long sender;
		int type;
		int userCount;
		long createdAt;
		ChatData chatData;

		if(cursor != null)
		{
			// A new cursor sits before its first row, so moveToNext alone visits every row,
			// including the first.
			while (cursor.moveToNext())
			{
				chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
				prevId = cursor.getLong(cursor.getColumnIndexOrThrow("prevId"));
				filePrevId = cursor.getLong(cursor.getColumnIndexOrThrow("filePrevId"));
				msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
				sender = cursor.getLong(cursor.getColumnIndexOrThrow("sender"));
				type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
				userCount = cursor.getInt(cursor.getColumnIndexOrThrow("userCount"));
				createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
				// The createdAt millis are turned back into a Date, reversing the getTime() call
				// that insertChatMsg used when storing them.
				chatData = new ChatData(chatId, prevId, filePrevId, msg, sender, type, userCount, new Date(createdAt));
				chatDataList.add(chatData);
			}

			cursor.close();
		}

		return chatDataList;
	}
}
