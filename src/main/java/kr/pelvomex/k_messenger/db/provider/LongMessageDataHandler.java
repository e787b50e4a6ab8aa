package kr.pelvomex.k_messenger.db.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Static helpers over the long message table of CoolChatProvider: the full text of a long chat
 * message, kept by enterprise id and chat id once it has been fetched and decoded.
 */
public class LongMessageDataHandler
{
	private static final String SELECTION = "enterprise_id = ? AND chatId = ?";

	/**
	 * The stored text of the message, or null when it is not stored.
	 */
	public static String getLongMessageInfo(Context context, long chatId, int enterpriseId)
	{
		String [] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(chatId) };
		Cursor cursor = context.getContentResolver().query(CoolChatProvider.LongMessageTable.CONTENT_URI, null, SELECTION, selectionArgs, null);
		String body = null;

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				body = cursor.getString(cursor.getColumnIndexOrThrow("long_message_body"));
			}
			cursor.close();
		}

		return body;
	}

	/**
	 * Stores the text of the message, replacing a text stored before for the same message.
	 */
	public static void insertLongMessageInfo(Context context, long chatId, int enterpriseId, String body)
	{
		String [] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(chatId) };
		ContentValues values = new ContentValues();

		values.put("long_message_body", body);
		if (context.getContentResolver().update(CoolChatProvider.LongMessageTable.CONTENT_URI, values, SELECTION, selectionArgs) == 0)
		{
			values.put("enterprise_id", enterpriseId);
			values.put("chatId", chatId);
			context.getContentResolver().insert(CoolChatProvider.LongMessageTable.CONTENT_URI, values);
		}
	}
}
