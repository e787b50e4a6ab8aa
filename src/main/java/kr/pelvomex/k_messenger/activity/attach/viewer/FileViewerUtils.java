/*
 * Static helpers for the attachment viewers that read chat messages and member records from local
 * storage. File data is parsed from each message's JSON body into FileMsg objects, either directly
 * with Gson or through ChatUtils. Lookups by room or chat id reject ids of zero or below and
 * report that by returning null or an empty string. getSenderNameByChatId chains a sender-id
 * lookup with getMemberInfosBySenderId.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.ChatMsg;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.datamodel.ImageFileViewingInfo;
import kr.pelvomex.k_messenger.util.ChatUtils;

public class FileViewerUtils {
    private static final String TAG = "FileViewerUtils";

    /**
     * Parses the message body as FileMsg JSON. Returns null for a null message or when Gson fails,
     * so callers must check the result.
     */
    public static FileMsg getFileMsgFromChatMsg(ChatMsg conversationMessageVO) {
        if (conversationMessageVO == null) {
            Log.e(TAG, "getFileMsgFromChatMsg() : nullpointerException");
            return null;
        }

        FileMsg fileMsgVO = null;
        try {
            Gson gson = new Gson();
            fileMsgVO = gson.fromJson(conversationMessageVO.getMsg(), new TypeToken<FileMsg>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileMsgVO;
    }

    /**
     * Returns the room's raw message bodies as supplied by ChatMsgDataHandler, or null for a
     * non-positive room id.
     */
    public static List<String> getChatMsgsByRoomId(long roomId) {
        if (roomId <= 0) {
            Log.e(TAG, "getChatMsgsByRoomId() : invalid roomId : " + roomId);
            return null;
        }

        return ChatMsgDataHandler.getChatMsgsByRoomId(GlobalApplication.INSTANCE, roomId);
    }

    /**
     * Keeps only the entries that ChatUtils can parse as FileMsg, in the order returned by
     * getChatMsgsByRoomId. An invalid room id returns null rather than the empty list.
     */
    public static ArrayList<FileMsg> getAllFileMsgsByRoomId(long roomId) {
        ArrayList<FileMsg> fileMsgList = new ArrayList<>();
        if (roomId <= 0) {
            Log.e(TAG, "getFileMsgsByRoomId() : invalid roomId : " + roomId);
            return null;
        }

        List<String> chatMsgList =
                getChatMsgsByRoomId(roomId);

        for (String chatMsg : chatMsgList) {
            FileMsg fileMsgVO = ChatUtils.parseToFileMsg(chatMsg);
            if (fileMsgVO == null) {
                continue;
            }

            fileMsgList.add(fileMsgVO);
        }

        return fileMsgList;
    }

    /**
     * Builds chatId/FileMsg pairs for a room from the content provider. Rows are limited to the
     * current enterprise id and user key and sorted by chatId ascending, so list positions follow
     * message order. Every row whose body parses to a FileMsg with a non-empty name is kept; the
     * file type is not checked here.
     */
    public static ArrayList<ImageFileViewingInfo> getImageFileViewingInfosByRoomId(Context context, long roomId) {
        ArrayList<ImageFileViewingInfo> orderedChatMsgs = new ArrayList<>();
        if (roomId <= 0) {
            Log.e(TAG, "getImageFileViewingInfosByRoomId() : invalid roomId : " + roomId);
            return null;
        }
        final String ORDER_BY = "chatId" + " ASC";

        String from = "roomId";
        final String QUERY_STR = "enterprise_id" + " = ? AND "
                + "user_key" + " = ? AND " + from + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(GlobalSharedPreference.getEnterpriseId(context)),
                String.valueOf(GlobalSharedPreference.getUserKey(context)), String.valueOf(roomId)};
        Cursor cursor = context.getContentResolver().query(
                CoolChatProvider.ChatMsgTable.CONTENT_URI,
                null,
                QUERY_STR,
                selectionArgs,
                ORDER_BY);

        if (cursor != null) {
            cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    int idxChatMsg = cursor.getColumnIndexOrThrow("msg");
                    String chatMsg = cursor.getString(idxChatMsg);

                    // A body that is not file JSON can make the parse or the getName call fail,
                    // and the catch below drops such rows.
                    try {
                        FileMsg fileMsgVO = ChatUtils.parseToFileMsg(chatMsg);
                        // continue inside a do-while jumps to the cursor.moveToNext() condition,
                        // so a skipped row still advances the cursor.
                        if (Strings.isNullOrEmpty(fileMsgVO.getName())) {
                            continue;
                        }

                        int idxChatId = cursor.getColumnIndexOrThrow("chatId");
                        long chatId = cursor.getLong(idxChatId);

                        orderedChatMsgs.add(new ImageFileViewingInfo(chatId, fileMsgVO));
                    } catch (Exception e) {
                        // 파일 메시지로 읽을 수 없는 항목은 건너뛴다
                    }
                } while (cursor.moveToNext());
            }
            // Closed after the loop; a null cursor yields an empty list.
            cursor.close();
        }
        return orderedChatMsgs;
    }

    /**
     * Resolves the sender's display name in two steps: the sender id stored for the chat, then the
     * member with that key. Uses the first match. An invalid id, a missing member or a null name
     * gives an empty string, never null.
     */
    public static String getSenderNameByChatId(long chatId) {
        if (chatId <= 0) {
            Log.e(TAG, "getSenderNameByChatId() : invalid chatId : " + chatId);
            return "";
        }

        long senderId = ChatMsgDataHandler.getSenderId(GlobalApplication.INSTANCE, chatId);
        if (senderId <= 0) {
            Log.e(TAG, "getSenderNameByChatId() : senderId is invalid : " + senderId);
            return "";
        }

        List<Member> memberList =
                FileViewerUtils.getMemberInfosBySenderId(senderId);
        if (memberList != null && memberList.size() > 0) {
            Member member = memberList.get(0);
            return member.getName() == null ? "" : member.getName();
        } else {
            Log.e(TAG, "getSenderNameByChatId() : member not found");
        }

        return "";
    }

    /**
     * Runs an ORMLite query on the member table where column "key" equals id. Returns null for a
     * non-positive id or a failed query, and otherwise a list that may be empty.
     */
    public static List<Member> getMemberInfosBySenderId(long id) {
        if (id <= 0) {
            Log.e(TAG, "getMemberInfosBySenderId() : invalid id : " + id);
            return null;
        }

        try {
            QueryBuilder<Member, Long> queryBuilder = DatabaseHelper.getInstance().getMemberDao().queryBuilder();
            queryBuilder.where().eq("key", id);
            return queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
