/*
 * Stores, updates and reads chat messages through the content provider's message table, with one
 * static helper per operation. Every helper except getMessage scopes its rows to the current
 * account: it reads enterprise_id and user_key from GlobalSharedPreference and either writes them
 * into the new row or binds them into the selection. Outgoing messages are inserted first from a
 * ReqMessage, and the returned _id then serves as the log key that sendSuccessAndUpdateMessage,
 * deleteMessageByLogKey, getMessageKeyByLogKey and isMessageExistByLogKey match on. Received
 * messages are matched by their server message_key in the read, star, withdraw, delete and lookup
 * helpers.
 */
package kr.pelvomex.k_messenger.db.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.model.request.ReqMessage;
import kr.pelvomex.k_messenger.model.response.ResMessage;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.util.ChatUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 메시지 테이블 처리
 *
 */
public class MessageDataHandler {

    /**
     * Log tag, used only by bulkInsertMessages when it is given a null context or list.
     */
    private static final String TAG = "MessageDataHandler";

    /**
     * 보낼 메세지를 MessageTable 에 넣는다.
     *
     * @param context
     * @param msg
     * @return 데이터 적재 후 _id 값 리턴
     */
    public static long insertMessage(Context context, ReqMessage msg) {
        // The account pair is written into the pending row. The by-log-key helpers later filter on
        // this same pair together with _id, so a row written under a different enterprise or user
        // would not be found by them.
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("enterprise_id", enterpriseId);
        cv.put("user_key", userKey);
        cv.put("sender_key", msg.getSenderIdentity());
        cv.put("msg_title", msg.getTitle());
        cv.put("msg_contents_msg", msg.getMessage());
        cv.put("msg_contents_txt", msg.getText());
        // sender_id starts empty and message_key is not written at all.
        // sendSuccessAndUpdateMessage fills both once the server reply arrives.
        cv.put("sender_id", "");
        // Only this outgoing path writes scheduled_date, kept as the raw request string. send_date
        // is left unset here and is written by sendSuccessAndUpdateMessage.
        cv.put("scheduled_date", msg.getScheduleDate());
        cv.put("file_host", msg.getFileHost());
        cv.put("file_session_id", msg.getFileSessionId());
        cv.put("file_path", msg.getFilePathJsonString());
        // parseId reads the numeric last path segment of the URI returned by the insert, which is
        // the new row's _id. Callers keep it as the log key.
        Uri uri = cr.insert(CoolChatProvider.MessageTable.CONTENT_URI, cv);
        return ContentUris.parseId(uri);
    }

    /**
     * Same as the two-argument overload, but it also writes is_starred as 1 or 0. The other
     * overload does not write is_starred at all.
     */
    public static void insertMessage(Context context, ResMessage msg, boolean isStarred) {
        ContentValues cv = getContentValuesForInserting(context, msg);
        cv.put("is_starred", (isStarred) ? 1 : 0);
        ContentResolver cr = context.getContentResolver();
        cr.insert(CoolChatProvider.MessageTable.CONTENT_URI, cv);
    }

    public static void insertMessage(Context context, ResMessage msg) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = getContentValuesForInserting(context, msg);
        cr.insert(CoolChatProvider.MessageTable.CONTENT_URI, cv);
    }

    /**
     * Builds the row for a message received from the server. Both ResMessage insert overloads and
     * bulkInsertMessages use it, so all three write the same columns.
     */
    private static ContentValues getContentValuesForInserting(Context context, ResMessage msg) {
        ContentValues cv = new ContentValues();

        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        cv.put("enterprise_id", enterpriseId);
        cv.put("user_key", userKey);
        cv.put("sender_key", msg.getSenderIdentity());
        cv.put("msg_title", msg.getTitle());
        cv.put("msg_contents_msg", msg.getMessage());
        // msg_contents_txt is a plain-text copy of the message. The stored message is decoded with
        // ChatUtils.decodeMsg, parsed as HTML and flattened with toString, so markup is dropped.
        // msg_contents_msg keeps the undecoded original.
        cv.put("msg_contents_txt", Html.fromHtml(ChatUtils.decodeMsg(msg.getMessage())).toString());
        cv.put("message_key", msg.getMsgIdentity());
        cv.put("recipient_type", msg.getRecipientType());
        cv.put("sender_id", msg.getSenderId());
        cv.put("sender_name", msg.getSenderName());
        cv.put("recipient", msg.getRecipientJsonString());
        // send_date is stored as epoch milliseconds via Date.getTime. getMessage turns it back
        // into a Date.
        cv.put("send_date", msg.getSendDate().getTime());
        cv.put("is_read", msg.getIsRead());
        cv.put("file_host", msg.getFileHost());
        cv.put("file_session_id", msg.getFileSessionId());
        cv.put("file_path", msg.getFilePathJsonString());
        cv.put("link_url", msg.getLinkURL());
        cv.put("type", msg.getType());
        return cv;
    }

    /**
     * Converts each message into a row, in list order, and passes the whole array to the provider
     * in a single bulkInsert call. An empty list gives an empty array. If either argument is null,
     * the call is only logged and nothing is inserted.
     */
    public static void bulkInsertMessages(Context context, List<ResMessage> msgList) {
        if (context != null && msgList != null) {
            ContentResolver cr = context.getContentResolver();
            ContentValues[] array = new ContentValues[msgList.size()];
            for (int i = 0; i < msgList.size(); i++) {
                array[i] = getContentValuesForInserting(context, msgList.get(i));
            }
            cr.bulkInsert(CoolChatProvider.MessageTable.CONTENT_URI, array);
        } else {
            Log.e(TAG, "bulkInsertMessages() : nullpointerException");
        }
    }

    /**
     * 메시지 전송 성공시, 기존에 insert 했던 데이터를 보내졌을 때 메시지에 맞게 업데이트
     *
     * @param context
     * @param logRowId  보냔을 때 insert 된 로그 테이블의 _id 값
     * @param msg
     */
    public static void sendSuccessAndUpdateMessage(Context context, long logRowId, ResMessage msg) {
        // Updates the pending row created by insertMessage(Context, ReqMessage), found by its _id
        // within the current account. It writes the server-assigned identity and metadata. Title,
        // body and sender_key from the insert are not part of this update, so they keep their
        // inserted values.
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String whereClause = "enterprise_id = ? AND user_key = ? AND _id = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(logRowId)};
        ContentValues cv = new ContentValues();
        cv.put("message_key", msg.getMsgIdentity());
        cv.put("recipient_type", msg.getRecipientType());
        cv.put("sender_id", msg.getSenderId());
        cv.put("sender_name", msg.getSenderName());
        cv.put("recipient", msg.getRecipientJsonString());
        cv.put("is_read", msg.getIsRead());
        cv.put("file_host", msg.getFileHost());
        cv.put("file_session_id", msg.getFileSessionId());
        cv.put("file_path", msg.getFilePathJsonString());
        cv.put("link_url", msg.getLinkURL());
        cv.put("type", msg.getType());
        // send_date normally comes from the server reply. When a schedule date is present, it is
        // converted with ChatUtils.formatForGMT instead, and a result of 0 counts as a failed
        // conversion, so the reply's time is used after all. For example, an empty schedule date
        // keeps the reply's time, and a non-empty one that converts to 0 keeps it too.
        long sendDate = msg.getSendDate().getTime();
        if (!StringUtils.isEmpty(msg.getScheduleDate())) {
            sendDate = ChatUtils.formatForGMT(msg.getScheduleDate());
            if (sendDate == 0L) {
                sendDate = msg.getSendDate().getTime();
            }
        }
        cv.put("send_date", sendDate);
        cr.update(CoolChatProvider.MessageTable.CONTENT_URI, cv, whereClause, selectionArgs);
    }

    /**
     * messageKey 를 기준으로 데이터 삭제
     *
     * @param context
     * @param messageKey
     *
     * @return int 삭제된 메시지 개수
     */
    public static int deleteMessage(Context context, long messageKey) {
        // Deletes by server message_key within the current account. It returns the provider's
        // count of removed rows, which is 0 when nothing matched.
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String whereClause = "enterprise_id = ? AND user_key = ? AND message_key = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(messageKey)};
        return cr.delete(CoolChatProvider.MessageTable.CONTENT_URI, whereClause, selectionArgs);
    }

    /**
     * logKey 를 기준으로 데이터 삭제
     *
     * @param context
     * @param logKey
     *
     * @return int 삭제된 메시지 개수
     */
    public static int deleteMessageByLogKey(Context context, long logKey) {
        // Matches on the local _id rather than message_key. This lets it remove a row inserted by
        // insertMessage(Context, ReqMessage) before sendSuccessAndUpdateMessage has set that row's
        // message_key.
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String whereClause = "enterprise_id = ? AND user_key = ? AND _id = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(logKey)};
        return cr.delete(CoolChatProvider.MessageTable.CONTENT_URI, whereClause, selectionArgs);
    }

    /**
     * 메시지 읽은 상태로 변경
     *
     * @param context
     * @param messageKey
     */
    public static void readMessage(Context context, long messageKey) {
        // Sets is_read to 1 on the rows with this message_key in the current account. A key with
        // no matching row updates nothing.
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String whereClause = "enterprise_id = ? AND user_key = ? AND message_key = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(messageKey)};
        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        cr.update(CoolChatProvider.MessageTable.CONTENT_URI, cv, whereClause, selectionArgs);
    }

    /**
     * 메시지 읽은 상태로 변경
     * @param context
     * @param messageKeyList
     */
    public static void readMessage(Context context, List<Long> messageKeyList) {
        // Runs one provider update per key, each with its own preference reads, so N keys cause N
        // separate updates rather than one batched statement.
        for (long key : messageKeyList) {
            readMessage(context, key);
        }
    }

    /**
     * 메시지 중요 체크/언체크 하는 함수
     *
     * @param context
     * @param messageKey
     * @param isChecked
     */
    public static void checkStarMessage(Context context, long messageKey, boolean isChecked) {
        // is_starred is stored as 1 when checked and 0 otherwise, the same encoding the starred
        // insert overload uses.
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String whereClause = "enterprise_id = ? AND user_key = ? AND message_key = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(messageKey)};
        ContentValues cv = new ContentValues();
        cv.put("is_starred", isChecked ? 1 : 0);
        cr.update(CoolChatProvider.MessageTable.CONTENT_URI, cv, whereClause, selectionArgs);
    }

    public static void withdrawMessage(Context context, long messageKey) {
        // Overwrites the message in place instead of deleting it. The row keeps its message_key,
        // send_date, type and recipient_type. Sender, title, file and link fields are blanked, the
        // body becomes the localized recovered-message text, and the message is marked read.
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String whereClause = "enterprise_id = ? AND user_key = ? AND message_key = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(messageKey)};
        ContentValues cv = new ContentValues();
        cv.put("enterprise_id", enterpriseId);
        cv.put("user_key", userKey);
        cv.put("sender_key", 0);
        cv.put("msg_title", "");
        // The placeholder goes into msg_contents_msg through ChatUtils.encodeMsg and into
        // msg_contents_txt unencoded. This mirrors the insert path, which keeps the stored message
        // in the first column and a decoded text copy in the second.
        cv.put("msg_contents_msg", ChatUtils.encodeMsg(context.getString(R.string.recovered_message_body)));
        cv.put("msg_contents_txt", context.getString(R.string.recovered_message_body));
        cv.put("sender_id", "");
        cv.put("sender_name", context.getString(R.string.unknown));
        cv.put("file_host", "");
        cv.put("file_session_id", 0);
        cv.put("file_path", "");
        cv.put("link_url", "");
        cv.put("is_read", 1);
        // The recipient column becomes a Gson-serialized Recipient whose list holds a single entry
        // with the current user's key and name.
        ResMessage.SimleMemInfo simleMemInfo = new ResMessage.SimleMemInfo();
        simleMemInfo.k = GlobalSharedPreference.getUserKey(context);
        simleMemInfo.n = GlobalSharedPreference.getUserName(context);
        List<ResMessage.SimleMemInfo> list = new ArrayList<>();
        list.add(simleMemInfo);
        ResMessage.Recipient recipient = new ResMessage.Recipient();
        recipient.setRe(list);
        cv.put("recipient", new Gson().toJson(recipient));
        cr.update(CoolChatProvider.MessageTable.CONTENT_URI, cv, whereClause, selectionArgs);
    }

    /**
     * messageKey 로 메시지 조회
     *
     * @param context
     * @param messageKey
     * @return
     */
    public static ResMessage getMessageByMsgId(Context context, long messageKey) {
        // Delegates to getMessage with the account-scoped message_key selection, and returns null
        // when no row matches.
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String selection = "enterprise_id = ? AND user_key = ? AND message_key = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(messageKey)};
        return getMessage(context, selection, selectionArgs);
    }

    public static int getMessageKeyByLogKey(Context context, long logKey) {
        // Stays 0 when the cursor is null or no row has this _id, so a result of 0 also means not
        // found.
        int messageKey = 0;
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String selection = "enterprise_id = ? AND user_key = ? AND _id = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(logKey)};

        Cursor cursor = cr.query(CoolChatProvider.MessageTable.CONTENT_URI,
                null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                messageKey = cursor.getInt(cursor.getColumnIndexOrThrow("message_key"));
            }
            cursor.close();
        }
        return messageKey;
    }

    /**
     * Runs the caller's selection exactly as given, with no account filter added. Only the first
     * matching row is mapped into a ResMessage, in provider order since no sort is passed. It
     * returns null when the cursor is null or empty. Columns are looked up by name with
     * getColumnIndexOrThrow, which throws IllegalArgumentException if a named column is absent.
     */
    public static ResMessage getMessage(Context context, String selection, String[] selectionArgs) {
        ResMessage res = null;
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(CoolChatProvider.MessageTable.CONTENT_URI,
                null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long logKey = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                int enterpriseId = cursor.getInt(cursor.getColumnIndexOrThrow("enterprise_id"));
                long senderKey = cursor.getLong(cursor.getColumnIndexOrThrow("sender_key"));
                int recipientType = cursor.getInt(cursor.getColumnIndexOrThrow("recipient_type"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("msg_title"));
                String message = cursor.getString(cursor.getColumnIndexOrThrow("msg_contents_msg"));
                String contentText = cursor.getString(cursor.getColumnIndexOrThrow("msg_contents_txt"));
                int msgKey = cursor.getInt(cursor.getColumnIndexOrThrow("message_key"));
                String senderId = cursor.getString(cursor.getColumnIndexOrThrow("sender_id"));
                String senderName = cursor.getString(cursor.getColumnIndexOrThrow("sender_name"));
                String resipient = cursor.getString(cursor.getColumnIndexOrThrow("recipient"));
                int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                long sendDate = cursor.getLong(cursor.getColumnIndexOrThrow("send_date"));
                int isRead = cursor.getInt(cursor.getColumnIndexOrThrow("is_read"));
                String scheduledDate = cursor.getString(cursor.getColumnIndexOrThrow("scheduled_date"));
                String fileHost = cursor.getString(cursor.getColumnIndexOrThrow("file_host"));
                int fileSessionId = cursor.getInt(cursor.getColumnIndexOrThrow("file_session_id"));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
                String linkUrl = cursor.getString(cursor.getColumnIndexOrThrow("link_url"));
                res = new ResMessage(
                        logKey,
                        senderKey,
                        title,
                        message,
                        contentText,
                        enterpriseId,
                        msgKey,
                        recipientType,
                        senderId,
                        senderName,
                        resipient,
                        new Date(sendDate),
                        type,
                        linkUrl,
                        isRead,
                        scheduledDate,
                        fileHost,
                        fileSessionId,
                        filePath
                );
            }
            cursor.close();
        }
        return res;
    }

    /**
     * messageKey 를 가진 레코드가 존재하는지 확인
     *
     * @param context
     * @param messageKey
     * @return
     */
    public static boolean isMessageExist(Context context, long messageKey) {
        // True when the account-scoped query on message_key returns at least one row. A null
        // cursor counts as not existing.
        boolean isExist = false;
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String selection = "enterprise_id = ? AND user_key = ? AND message_key = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(messageKey)};
        Cursor cursor = cr.query(CoolChatProvider.MessageTable.CONTENT_URI,
                null, selection, selectionArgs, null);
        if (cursor != null) {
            isExist = cursor.moveToFirst() ? true : false;
            cursor.close();
        }
        return isExist;
    }

    /**
     * logKey 를 가진 레코드가 존재하는지 확인
     *
     * @param context
     * @param logKey
     * @return
     */
    public static boolean isMessageExistByLogKey(Context context, long logKey) {
        // The same check keyed on the local _id, the value returned by insertMessage(Context,
        // ReqMessage).
        boolean isExist = false;
        ContentResolver cr = context.getContentResolver();
        int enterpriseId = GlobalSharedPreference.getEnterpriseId(context);
        long userKey = GlobalSharedPreference.getUserKey(context);
        String selection = "enterprise_id = ? AND user_key = ? AND _id = ?";
        String[] selectionArgs = {String.valueOf(enterpriseId), String.valueOf(userKey), String.valueOf(logKey)};
        Cursor cursor = cr.query(CoolChatProvider.MessageTable.CONTENT_URI,
                null, selection, selectionArgs, null);
        if (cursor != null) {
            isExist = cursor.moveToFirst() ? true : false;
            cursor.close();
        }
        return isExist;
    }

    /**
     * 안읽은 메시지 카운트 가져오기
     * - recipient_type 이 0 인 메시지는 제외
     *
     * @param context
     * @return
     */
    public static int getUnreadCount(Context context) {
        // Counts in Java rather than in SQL. It fetches every row of the account whose
        // recipient_type is not 0 and adds one for each row with is_read equal to 0. For example,
        // three such rows with is_read 0, 1 and 0, plus one recipient_type 0 row with is_read 0,
        // give 2.
        int count = 0;
        ContentResolver cr = context.getContentResolver();
        String selection = "enterprise_id = ? AND user_key = ? AND recipient_type != ?";
        String[] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)),
                String.valueOf(GlobalSharedPreference.getUserKey(context)), "0"};
        Cursor cursor = cr.query(CoolChatProvider.MessageTable.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) == 0) count++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return count;
    }

    /**
     * recipient_type 이 0 이 아닌 메시지가 있는지 확인
     *
     * @param context
     * @return
     */
    public static boolean isHaveUnreadMessages(Context context) {
        // Returns true when the account has any row with a recipient_type other than 0. is_read is
        // not part of this query, so only the presence of such rows is tested.
        ContentResolver cr = context.getContentResolver();
        int isUnread = 0;
        String selection = "enterprise_id = ? AND user_key = ? AND recipient_type != ?";
        String[] selectionArgs = {String.valueOf(GlobalSharedPreference.getEnterpriseId(context)),
                String.valueOf(GlobalSharedPreference.getUserKey(context)), "0"};
        Cursor cursor = cr.query(CoolChatProvider.MessageTable.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) isUnread = 1;
            cursor.close();
        }
        return (isUnread == 1);
    }
}
