/*
 * Exposes one SQLite database through a ContentProvider. A static UriMatcher turns each URI path
 * into a code, and query, insert, bulkInsert, update and delete switch on that code to pick the
 * table for calls on the shared mDatabase. The nested DatabaseHelper builds the schema from its
 * SQL strings and migrates older files by version. onCreate must open the database before any
 * other method runs. The gateway path has no table: querying it returns the stored base URL, while
 * inserting into it clears stored members, groups and enterprise info, resets two preferences and
 * saves a new URL. Row changes notify observers of the URI.
 */
package kr.pelvomex.k_messenger.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;

import kr.pelvomex.k_messenger.db.helper.EnterpriseInfoDatabaseHelper;
import kr.pelvomex.k_messenger.db.model.EnterpriseInfo;
import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/**
 * All table operations share the single mDatabase connection opened in onCreate. No method opens
 * or closes its own connection.
 */
public class CoolChatProvider extends ContentProvider {

    public static final String AUTHORITY = "kr.pelvomex.k_messenger";

    /**
     * These are the codes returned by uriMatcher.match. They only need to be distinct from each
     * other and from UriMatcher.NO_MATCH (-1), so the out-of-order 9 for the message table changes
     * nothing.
     */
    private static final int CODE_GROUP_IMAGE_TABLE = 1;
    private static final int CODE_CHAT_ROOM_TABLE = 2;
    private static final int CODE_CHAT_MSG_TABLE = 3;
    /**
     * This code is not a table. Query and insert handle it specially. Update and delete have no
     * case for it and return 0, and bulkInsert throws for it through its default branch.
     */
    private static final int CODE_GATEWAY_INFO_DEBUG = 4;
    private static final int CODE_LONG_MESSAGE_TABLE = 5;
    private static final int CODE_MESSAGE_TABLE = 9;
    private static final int CODE_WEBSITE_FETCH_HISTORY_TABLE = 6;
    private static final int CODE_IMAGE_FILE_INFO_TABLE = 7;
    private static final int CODE_STICKER_INFO_TABLE = 8;

    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, GroupImageTable.TABLE_NAME, CODE_GROUP_IMAGE_TABLE);
        uriMatcher.addURI(AUTHORITY, ChatRoomTable.TABLE_NAME, CODE_CHAT_ROOM_TABLE);
        uriMatcher.addURI(AUTHORITY, ChatMsgTable.TABLE_NAME, CODE_CHAT_MSG_TABLE);
        uriMatcher.addURI(AUTHORITY, "gateway", CODE_GATEWAY_INFO_DEBUG);
        uriMatcher.addURI(AUTHORITY, LongMessageTable.TABLE_NAME, CODE_LONG_MESSAGE_TABLE);
        uriMatcher.addURI(AUTHORITY, MessageTable.TABLE_NAME, CODE_MESSAGE_TABLE);
        uriMatcher.addURI(AUTHORITY, WebsiteFetchHistoryTable.TABLE_NAME, CODE_WEBSITE_FETCH_HISTORY_TABLE);
        uriMatcher.addURI(AUTHORITY, ImageFileInfoTable.TABLE_NAME, CODE_IMAGE_FILE_INFO_TABLE);
        uriMatcher.addURI(AUTHORITY, StickerInfoTable.TABLE_NAME, CODE_STICKER_INFO_TABLE);
    }

    public static final String DATABASE_NAME = "coolchat_provider";
    /**
     * Raising this value makes the next open call DatabaseHelper.onUpgrade with the version stored
     * in the file. A file already at 4 gets neither onCreate nor onUpgrade.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * Written once in onCreate and then read by every operation. Being volatile makes that single
     * write visible to the binder threads that later call into the provider.
     */
    private volatile SQLiteDatabase mDatabase;
    private DatabaseHelper mHelper;
    private static final String TAG = "CoolChatProvider";

    @Override
    public boolean onCreate() {

        mHelper = new DatabaseHelper(getContext());
        if (mHelper != null) {
            mDatabase = mHelper.getWritableDatabase();
        }

        return false;
    }

    /**
     * For a table code, the caller's projection, selection, arguments and sort order go straight
     * to SQLiteDatabase.query with no grouping. An unmatched URI falls through the switch and
     * returns null instead of throwing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor = null;

        switch (uriMatcher.match(uri)) {
            case CODE_GROUP_IMAGE_TABLE:
                cursor = mDatabase.query(GroupImageTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_CHAT_ROOM_TABLE:
                cursor = mDatabase.query(ChatRoomTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);

                break;
            case CODE_CHAT_MSG_TABLE:
                cursor = mDatabase.query(ChatMsgTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_MESSAGE_TABLE:
                cursor = mDatabase.query(MessageTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_GATEWAY_INFO_DEBUG:
                // Builds a one-column, one-row cursor holding the base URL read from
                // GlobalSharedPreference. Projection, selection and sort order are ignored, and
                // the database is not touched.
                cursor = new MatrixCursor(new String[]{"gateway"}, 1);
                Object[] objects = {GlobalSharedPreference.getBaseUrl(getContext())};
                ((MatrixCursor) cursor).addRow(objects);
                break;
            case CODE_LONG_MESSAGE_TABLE:
                cursor = mDatabase.query(LongMessageTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_WEBSITE_FETCH_HISTORY_TABLE:
                cursor = mDatabase.query(WebsiteFetchHistoryTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_IMAGE_FILE_INFO_TABLE:
                cursor = mDatabase.query(ImageFileInfoTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_STICKER_INFO_TABLE:
                cursor = mDatabase.query(StickerInfoTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
        }

        // Registers the cursor on the queried URI. setNotificationUri also watches descendant
        // URIs, so the id-suffixed URI that insert notifies reaches table cursors too. The null
        // check covers unmatched URIs.
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Passes values and selection to SQLiteDatabase.update for the matched table; a null selection
     * updates every row. For the gateway code or an unmatched URI, no case runs and 0 is returned.
     * On chat_room and chat_msg, an update that collides with an existing roomId or chatId is
     * resolved by the table's ON CONFLICT REPLACE, which deletes the other row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count = 0;

        ContentResolver contentResolver = getContext().getContentResolver();

        switch (uriMatcher.match(uri)) {
            case CODE_GROUP_IMAGE_TABLE:
                count = mDatabase.update(GroupImageTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CODE_CHAT_ROOM_TABLE:
                count = mDatabase.update(ChatRoomTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CODE_CHAT_MSG_TABLE:
                count = mDatabase.update(ChatMsgTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CODE_LONG_MESSAGE_TABLE:
                count = mDatabase.update(LongMessageTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CODE_MESSAGE_TABLE:
                count = mDatabase.update(MessageTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CODE_WEBSITE_FETCH_HISTORY_TABLE:
                count = mDatabase.update(WebsiteFetchHistoryTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CODE_IMAGE_FILE_INFO_TABLE:
                count = mDatabase.update(ImageFileInfoTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CODE_STICKER_INFO_TABLE:
                count = mDatabase.update(StickerInfoTable.TABLE_NAME, values, selection, selectionArgs);
                break;
        }

        // Skips the notification when nothing changed, so observers do not re-query after a no-op
        // update.
        if (count == 0)
            return count;

        // Notifies the table URI so cursors registered in query can reload. Passing a null
        // observer excludes no one from the notification.
        contentResolver.notifyChange(uri, null);

        return count;
    }

    /**
     * Inserts every ContentValues into one table inside a single transaction and returns how many
     * inserts produced a row id. A failed row is skipped while the others still commit: with three
     * values where the second sets chat_msg.msg to null, count is 2. On chat_room and chat_msg, a
     * repeated roomId or chatId replaces the earlier row through the table's ON CONFLICT REPLACE
     * and still counts as inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        int count = 0;
        // Stays empty only until the switch. Its default branch throws, so an empty name never
        // reaches insert, and the gateway code also lands in that default.
        String tableName = "";

        switch (uriMatcher.match(uri)) {
            case CODE_GROUP_IMAGE_TABLE:
                tableName = GroupImageTable.TABLE_NAME;
                break;
            case CODE_CHAT_ROOM_TABLE:
                tableName = ChatRoomTable.TABLE_NAME;
                break;
            case CODE_CHAT_MSG_TABLE:
                tableName = ChatMsgTable.TABLE_NAME;
                break;
            case CODE_LONG_MESSAGE_TABLE:
                tableName = LongMessageTable.TABLE_NAME;
                break;
            case CODE_MESSAGE_TABLE:
                tableName = MessageTable.TABLE_NAME;
                break;
            case CODE_WEBSITE_FETCH_HISTORY_TABLE:
                tableName = WebsiteFetchHistoryTable.TABLE_NAME;
                break;
            case CODE_IMAGE_FILE_INFO_TABLE:
                tableName = ImageFileInfoTable.TABLE_NAME;
                break;
            case CODE_STICKER_INFO_TABLE:
                tableName = StickerInfoTable.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("unknown uri : " + uri);
        }

        ContentResolver contentResolver = getContext().getContentResolver();

        try {
            // One transaction turns the loop into a single commit instead of one commit per row.
            mDatabase.beginTransaction();

            for (int i = 0; i < values.length; i++) {
                // SQLiteDatabase.insert reports a failed row as -1 instead of throwing, so rowId >
                // -1 marks a row that was actually written.
                long rowId = mDatabase.insert(tableName, null, values[i]);
                if (rowId > -1) {
                    ++count;
                }
            }

            // Reached only if no SQLiteException escaped the loop. endTransaction in the finally
            // block commits when this flag was set and rolls back otherwise.
            mDatabase.setTransactionSuccessful();
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
        } finally {
            mDatabase.endTransaction();
        }

        if (count > 0) {
            // 노티를 너무 많이 계속 날리는 것을 방지
            contentResolver.notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Validates the URI first and throws for unmatched paths before any side effect. It then
     * either runs the gateway reset or inserts one row with CONFLICT_REPLACE. It returns the table
     * URI with the new row id appended, or null when no row was written or the gateway path was
     * used.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        switch (uriMatcher.match(uri)) {
            case CODE_GROUP_IMAGE_TABLE:
            case CODE_CHAT_ROOM_TABLE:
            case CODE_CHAT_MSG_TABLE:
            case CODE_GATEWAY_INFO_DEBUG:
            case CODE_LONG_MESSAGE_TABLE:
            case CODE_WEBSITE_FETCH_HISTORY_TABLE:
            case CODE_IMAGE_FILE_INFO_TABLE:
            case CODE_STICKER_INFO_TABLE:
            case CODE_MESSAGE_TABLE:
                break;
            default:
                throw new IllegalArgumentException("unknonwn uri : " + uri);
        }

        ContentResolver contentResolver = getContext().getContentResolver();

        String tableName = null;
        Uri returnUri = null;

        switch (uriMatcher.match(uri)) {
            case CODE_GROUP_IMAGE_TABLE:
                tableName = GroupImageTable.TABLE_NAME;
                break;
            case CODE_CHAT_ROOM_TABLE:
                tableName = ChatRoomTable.TABLE_NAME;
                break;
            case CODE_CHAT_MSG_TABLE:
                tableName = ChatMsgTable.TABLE_NAME;
                break;
            // Resets stored state before the new base URL is saved. Each clear sits in its own try
            // block, so a failure on one table is only printed and the remaining steps still run.
            case CODE_GATEWAY_INFO_DEBUG:
                try {
                    // The fully qualified name is needed because the nested DatabaseHelper in this
                    // class shadows the other helper's simple name. clearTable works on that
                    // helper's connection source, not on mDatabase.
                    TableUtils.clearTable(kr.pelvomex.k_messenger.db.helper.DatabaseHelper.getInstance().getConnectionSource(), Member.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    TableUtils.clearTable(kr.pelvomex.k_messenger.db.helper.DatabaseHelper.getInstance().getConnectionSource(), Group.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    TableUtils.clearTable(EnterpriseInfoDatabaseHelper.getInstance().getConnectionSource(), EnterpriseInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both preference writes use apply(), which updates the in-memory values at once
                // and writes to disk in the background.
                try {
                    // 그룹웨어 목록
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                            .putString("group_server", "")
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                            .putBoolean("auto_login", false)
                            .apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // ContentValues.getAsString returns null when the key "gateway" is absent, and
                // that null is passed to setBaseUrl unchanged.
                String gatewayUri = values.getAsString("gateway");
                GlobalSharedPreference.setBaseUrl(getContext(), gatewayUri);

                // Returns before the shared insert below, so nothing goes into mDatabase and no
                // change notification is sent for this path.
                return null;
            case CODE_LONG_MESSAGE_TABLE:
                tableName = LongMessageTable.TABLE_NAME;
                break;
            case CODE_WEBSITE_FETCH_HISTORY_TABLE:
                tableName = WebsiteFetchHistoryTable.TABLE_NAME;
                break;
            case CODE_IMAGE_FILE_INFO_TABLE:
                tableName = ImageFileInfoTable.TABLE_NAME;
                break;
            case CODE_STICKER_INFO_TABLE:
                tableName = StickerInfoTable.TABLE_NAME;
                break;
            case CODE_MESSAGE_TABLE:
                tableName = MessageTable.TABLE_NAME;
                break;
        }

        // CONFLICT_REPLACE overrides each table's own conflict clause. When a UNIQUE value such as
        // chat_msg.chatId already exists, that row is deleted and the new one gets a fresh _id, so
        // inserting chatId 42 twice leaves one row carrying the second insert's id.
        // insertWithOnConflict either returns -1 or throws; both leave returnUri null, and the
        // exception is only logged.
        try {
            long id = mDatabase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (id > -1) {
                returnUri = ContentUris.withAppendedId(uri, id);
                contentResolver.notifyChange(returnUri, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "insert (line 109): " + e.getMessage());
        }

        return returnUri;
    }

    /**
     * Deletes from the matched table with the caller's selection; a null selection removes every
     * row and returns their count. The gateway code and unmatched URIs delete nothing and return
     * 0, which also skips the notification.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;

        ContentResolver contentResolver = getContext().getContentResolver();

        switch (uriMatcher.match(uri)) {
            case CODE_GROUP_IMAGE_TABLE:
                count = mDatabase.delete(GroupImageTable.TABLE_NAME, selection, selectionArgs);
                break;
            case CODE_CHAT_ROOM_TABLE:
                count = mDatabase.delete(ChatRoomTable.TABLE_NAME, selection, selectionArgs);
                break;
            case CODE_CHAT_MSG_TABLE:
                count = mDatabase.delete(ChatMsgTable.TABLE_NAME, selection, selectionArgs);
                break;
            case CODE_LONG_MESSAGE_TABLE:
                count = mDatabase.delete(LongMessageTable.TABLE_NAME, selection, selectionArgs);
                break;
            case CODE_MESSAGE_TABLE:
                count = mDatabase.delete(MessageTable.TABLE_NAME, selection, selectionArgs);
                break;
            case CODE_WEBSITE_FETCH_HISTORY_TABLE:
                count = mDatabase.delete(WebsiteFetchHistoryTable.TABLE_NAME, selection, selectionArgs);
                break;
            case CODE_IMAGE_FILE_INFO_TABLE:
                count = mDatabase.delete(ImageFileInfoTable.TABLE_NAME, selection, selectionArgs);
                break;
            case CODE_STICKER_INFO_TABLE:
                count = mDatabase.delete(StickerInfoTable.TABLE_NAME, selection, selectionArgs);
                break;
        }

        if (count == 0)
            return count;

        contentResolver.notifyChange(uri, null);

        return count;
    }

    // <editor-fold desc="Tables">

    public interface GroupImageTable extends BaseColumns {

        /**
         * Holds the column names of the group_image table. _ID comes from BaseColumns and maps to
         * the INTEGER PRIMARY KEY AUTOINCREMENT column. Each column constant ends with the SQL
         * type declared for it in SQL_COMMAND_CREATE_TABLE_GROUP_IMAGE.
         */
        String TABLE_NAME = "group_image";

        String COL_ENTERPRISE_CODE_TEXT = "enterprise_code";
        String COL_ROOM_ID_NUMBER = "room_id";
        String COL_MEMBER_IDS_STRING_ARRAY_TEXT = "member_ids";
        String COL_FILE_PATH_TEXT = "file_path";
        String COL_STATUS_NUMBER = "status";
        String COL_CREATED_DATE_NUMBER = "created_data";

        /**
         * Its path equals TABLE_NAME, which is the path registered with uriMatcher, so this URI
         * maps to the table's code. The same holds for each CONTENT_URI below.
         */
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }


    public interface ChatRoomTable extends BaseColumns {

        /**
         * Rows are unique by roomId. The create statement adds UNIQUE(roomId) ON CONFLICT REPLACE,
         * so writing an existing roomId replaces that row.
         */
        String TABLE_NAME = "chat_room";

        String COL_USER_KEY = "user_key";
        String COL_ENTERPRISE_ID = "enterprise_id";
        String COL_ROOM_ID = "roomId";
        String COL_MEMBERS = "members";
        String COL_TYPE = "type";
        String COL_TOTAL_MEMBER = "totalMember";
        String COL_CREATEAT = "createdAt";
        String COL_UPDATEAT = "updatedAt";
        String COL_TITLE = "title";
        String COL_LOG_TYPE = "logType";
        String COL_TITLE_CHAT_ID = "titleChatId";
        String COL_TITLE_OWNER_ID = "titleOwnerId";

        String COL_UNREAD = "unread";
        String COL_NOTI_ALLOW = "notiAllow";
        String COL_DRAFT_MSG = "draftMsg";
        String COL_USR_ROOM_NAME = "usrRoomName";
        /**
         * onUpgrade from version 1 adds this column as plain TEXT, without the DEFAULT '' that a
         * fresh install gets. On an upgraded file, existing rows and inserts that omit the column
         * therefore hold null here.
         */
        String COL_MEMBER_NAMES = "memberNames";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public interface ChatMsgTable extends BaseColumns {

        /**
         * Rows are unique by chatId. The create statement declares this both on the column and
         * again as a table constraint with ON CONFLICT REPLACE.
         */
        String TABLE_NAME = "chat_msg";

        String COL_USER_KEY = "user_key";
        String COL_ENTERPRISE_ID = "enterprise_id";
        String COL_CHAT_ID = "chatId";
        String COL_PREV_ID = "prevId";

        String COL_IS_SENDING = "isSending";
        String COL_FILE_PREV_ID = "filePrevId";

        String COL_MSG = "msg";
        String COL_LONG_MSG = "longMsg";
        String COL_SENDER = "sender";
        String COL_TYPE = "type";
        String COL_USER_COUNT = "userCount";
        String COL_CREATED_AT = "createdAt";
        String COL_ROOM_ID = "roomId";
        String COL_USR_CHAT_PK = "usrChatPK";

        String COL_FAIL_COUNT = "failCount";
        String COL_ORIGIN_URI = "originUri";
        String COL_IS_CANCELED = "isCanceled";

        String COL_PROGRESS_RATE = "progressRate";

        String COL_VISIBILITY = "visibility";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public interface LongMessageTable extends BaseColumns {

        /**
         * There is no uniqueness beyond _id, so inserting the same chatId twice keeps two rows.
         */
        String TABLE_NAME = "long_message";

        String COL_ENTERPRISE_ID_INTEGER = "enterprise_id";
        String COL_CHAT_ID_LONG = "chatId";
        String COL_LONG_MESSAGE_BODY_TEXT = "long_message_body";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public interface WebsiteFetchHistoryTable extends BaseColumns {

        /**
         * url, title and image_url are NOT NULL text columns with empty-string defaults. Nothing
         * in the schema prevents two rows for the same url.
         */
        String TABLE_NAME = "website_fetch_history";

        String COL_SRC_URL_TEXT = "url";
        String COL_TITLE_TEXT = "title";
        String COL_IMAGE_URL_TEXT = "image_url";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public interface ImageFileInfoTable extends BaseColumns {

        String TABLE_NAME = "image_file_info";

        String COL_ENTERPRISE_ID_INTEGER = "enterprise_id";
        String COL_FILE_ID_INTEGER = "file_id";
        String COL_CHAT_ID_LONG = "chat_id";
        String COL_FILE_LENGTH_LONG = "length";
        String COL_FILE_NAME_TEXT = "name";
        String COL_THUMB_HEIGHT_INTEGER = "thumb_height";
        String COL_THUMB_WIDTH_INTEGER = "thumb_width";
        String COL_HOST_TEXT = "host";
        String COL_DATE_LONG = "date";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public interface StickerInfoTable extends BaseColumns {

        /**
         * Stores sticker usage. The column behind COL_LATEST_SELECTED_DATE is named is_selected in
         * the table, so queries must go through the constant.
         */
        String TABLE_NAME = "sticker_info";

        String COL_STICKER_ID = "sticker_id";
        String COL_COUNT = "count";
        String COL_IS_DOWNLOAD = "is_download";
        String COL_LATEST_SELECTED_DATE = "is_selected";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    public interface MessageTable extends BaseColumns {

        /**
         * This is the live message table. DROPPED_TABLE_NAME names the older table that the
         * upgrade from version 3 copies rows out of and then empties; this helper never creates
         * that older table.
         */
        String TABLE_NAME = "messages2";
        String DROPPED_TABLE_NAME = "messages";

        String COL_ENTERPRISE_ID = "enterprise_id";
        String COL_USER_KEY = "user_key";

        String COL_MESSAGE_KEY = "message_key";
        String COL_SENDER_KEY = "sender_key";
        String COL_SENDER_ID = "sender_id";
        String COL_SENDER_NAME = "sender_name";
        String COL_RECIPIENT_TYPE = "recipient_type";
        String COL_RECIPIENT = "recipient";

        String COL_TITLE = "msg_title";
        String COL_CONTENTS_MSG = "msg_contents_msg";
        String COL_CONTENTS_TEXT = "msg_contents_txt";
        String COL_SEND_DATE = "send_date";
        String COL_IS_READ = "is_read";
        String COL_SCHEDULED_DATE = "scheduled_date";
        String COL_TYPE = "type";
        String COL_FILE_HOST = "file_host";
        String COL_FILE_SESSION_ID = "file_session_id";
        String COL_FILE_PATH = "file_path";
        String COL_LINK_URL = "link_url";
        String COL_IS_STARRED = "is_starred";


        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }

    // </editor-fold>

    public static class DatabaseHelper extends SQLiteOpenHelper {

        private Context context;

        /**
         * SQLite's INTEGER affinity converts quoted defaults such as '0' to integers, but it
         * cannot convert ''. A row inserted without room_id therefore stores an empty text value
         * there, which still satisfies NOT NULL.
         */
        private static final String SQL_COMMAND_CREATE_TABLE_GROUP_IMAGE =
                "CREATE TABLE " + GroupImageTable.TABLE_NAME + "("
                        + GroupImageTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + GroupImageTable.COL_ENTERPRISE_CODE_TEXT + " TEXT NOT NULL DEFAULT '', "
                        + GroupImageTable.COL_ROOM_ID_NUMBER + " INTEGER NOT NULL DEFAULT '', "
                        + GroupImageTable.COL_MEMBER_IDS_STRING_ARRAY_TEXT + " TEXT DEFAULT '', "
                        + GroupImageTable.COL_FILE_PATH_TEXT + " TEXT DEFAULT '', "
                        + GroupImageTable.COL_STATUS_NUMBER + " INTEGER DEFAULT '0', "
                        + GroupImageTable.COL_CREATED_DATE_NUMBER + " INTEGER DEFAULT '0' )";

        /**
         * The table-level UNIQUE(roomId) ON CONFLICT REPLACE applies to the plain inserts in
         * bulkInsert and to updates too, not only to insert's CONFLICT_REPLACE. notiAllow defaults
         * to 1, and the other numeric columns default to 0.
         */
        private static final String SQL_COMMAND_CREATE_TABLE_CHAT_ROOM =
                "CREATE TABLE " + ChatRoomTable.TABLE_NAME + "("
                        + ChatRoomTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ChatRoomTable.COL_USER_KEY + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_ENTERPRISE_ID + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_ROOM_ID + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_MEMBERS + " TEXT NOT NULL DEFAULT '', "
                        + ChatRoomTable.COL_TYPE + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_TOTAL_MEMBER + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_CREATEAT + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_UPDATEAT + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_TITLE + " TEXT NOT NULL DEFAULT '', "
                        + ChatRoomTable.COL_LOG_TYPE + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_TITLE_CHAT_ID + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_TITLE_OWNER_ID + " INTEGER DEFAULT '0', "

                        + ChatRoomTable.COL_UNREAD + " INTEGER DEFAULT '0', "
                        + ChatRoomTable.COL_NOTI_ALLOW + " INTEGER DEFAULT '1', "
                        + ChatRoomTable.COL_DRAFT_MSG + " TEXT DEFAULT '', "
                        + ChatRoomTable.COL_USR_ROOM_NAME + " TEXT DEFAULT '', "
                        + ChatRoomTable.COL_MEMBER_NAMES + " TEXT DEFAULT '', "

                        + "UNIQUE("
                        + ChatRoomTable.COL_ROOM_ID
                        + ") ON CONFLICT REPLACE)";

        /**
         * chatId is declared UNIQUE on the column and again in the table constraint with ON
         * CONFLICT REPLACE. visibility defaults to 1, and msg must not be null.
         */
        private static final String SQL_COMMAND_CREATE_TABLE_CHAT_MSG =
                "CREATE TABLE " + ChatMsgTable.TABLE_NAME + "("
                        + ChatMsgTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ChatMsgTable.COL_USER_KEY + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_ENTERPRISE_ID + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_CHAT_ID + " INTEGER DEFAULT '0' UNIQUE, "
                        + ChatMsgTable.COL_PREV_ID + " INTEGER DEFAULT '0', "

                        + ChatMsgTable.COL_IS_SENDING + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_FILE_PREV_ID + " INTEGER DEFAULT '0', "

                        + ChatMsgTable.COL_MSG + " TEXT NOT NULL DEFAULT '', "
                        + ChatMsgTable.COL_LONG_MSG + " TEXT DEFAULT '', "
                        + ChatMsgTable.COL_SENDER + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_TYPE + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_USER_COUNT + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_CREATED_AT + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_ROOM_ID + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_USR_CHAT_PK + " TEXT DEFAULT '', "

                        + ChatMsgTable.COL_FAIL_COUNT + " INTEGER DEFAULT '0', "
                        + ChatMsgTable.COL_ORIGIN_URI + " TEXT DEFAULT '', "
                        + ChatMsgTable.COL_IS_CANCELED + " INTEGER DEFAULT '0', "

                        + ChatMsgTable.COL_PROGRESS_RATE + " INTEGER DEFAULT '0', "

                        + ChatMsgTable.COL_VISIBILITY + " INTEGER DEFAULT '1', "

                        + "UNIQUE("
                        + ChatMsgTable.COL_CHAT_ID
                        + ") ON CONFLICT REPLACE)";

        /**
         * Stores one long body per row, keyed only by _id. enterprise_id and chatId carry no index
         * or uniqueness.
         */
        private static final String SQL_COMMAND_CREATE_TABLE_LONG_MESSAGE =
                "CREATE TABLE " + LongMessageTable.TABLE_NAME + "("
                        + LongMessageTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + LongMessageTable.COL_ENTERPRISE_ID_INTEGER + " INTEGER DEFAULT '0', "
                        + LongMessageTable.COL_CHAT_ID_LONG + " INTEGER DEFAULT '0', "
                        + LongMessageTable.COL_LONG_MESSAGE_BODY_TEXT + " TEXT NOT NULL DEFAULT ''"
                        + ")";

        /**
         * onCreate and every upgrade case use this same statement, so a fresh install and an
         * upgraded file end with the same messages2 schema. send_date is INTEGER while
         * scheduled_date is TEXT, and type defaults to 5.
         */
        private static final String SQL_COMMAND_CREATE_TABLE_MESSAGE =
                "CREATE TABLE " + MessageTable.TABLE_NAME + "("
                        + MessageTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MessageTable.COL_ENTERPRISE_ID + " INTEGER DEFAULT '0', "
                        + MessageTable.COL_USER_KEY + " INTEGER DEFAULT '0', "
                        + MessageTable.COL_MESSAGE_KEY + " INTEGER DEFAULT '0', "
                        + MessageTable.COL_SENDER_KEY + " INTEGER DEFAULT '0', "
                        + MessageTable.COL_SENDER_ID + " TEXT DEFAULT '', "
                        + MessageTable.COL_SENDER_NAME + " TEXT DEFAULT '', "
                        + MessageTable.COL_RECIPIENT_TYPE + " INTEGER DEFAULT '0', "
                        + MessageTable.COL_RECIPIENT + " TEXT DEFAULT '', "
                        + MessageTable.COL_TITLE + " TEXT DEFAULT '', "
                        + MessageTable.COL_CONTENTS_MSG + " TEXT DEFAULT '', "
                        + MessageTable.COL_CONTENTS_TEXT + " TEXT DEFAULT '', "
                        + MessageTable.COL_SEND_DATE + " INTEGER DEFAULT '0', "
                        + MessageTable.COL_IS_READ + " INTEGER DEFAULT '0', "
                        + MessageTable.COL_SCHEDULED_DATE + " TEXT DEFAULT '', "
                        + MessageTable.COL_TYPE + " INTEGER DEFAULT '5', "
                        + MessageTable.COL_FILE_HOST + " TEXT DEFAULT '', "
                        + MessageTable.COL_FILE_SESSION_ID + " INTEGER DEFAULT '0', "
                        + MessageTable.COL_FILE_PATH + " TEXT DEFAULT '', "
                        + MessageTable.COL_LINK_URL + " TEXT DEFAULT '', "
                        + MessageTable.COL_IS_STARRED + " INTEGER DEFAULT '0' "
                        + ")";

        /**
         * Copies every column except _ID out of the older messages table, so copied rows receive
         * new AUTOINCREMENT ids in messages2. That table must exist and have all twenty listed
         * columns; otherwise execSQL throws and the upgrade stops.
         */
        private static final String SQL_COMMAND_RESTORE_TABLE_MESSAGE_FROM_DROPPED =
                "INSERT INTO " + MessageTable.TABLE_NAME + " ("
                        + MessageTable.COL_ENTERPRISE_ID + ", "
                        + MessageTable.COL_USER_KEY + ", "
                        + MessageTable.COL_MESSAGE_KEY + ", "
                        + MessageTable.COL_SENDER_KEY + ", "
                        + MessageTable.COL_SENDER_ID + ", "
                        + MessageTable.COL_SENDER_NAME + ", "
                        + MessageTable.COL_RECIPIENT_TYPE + ", "
                        + MessageTable.COL_RECIPIENT + ", "
                        + MessageTable.COL_TITLE + ", "
                        + MessageTable.COL_CONTENTS_MSG + ", "
                        + MessageTable.COL_CONTENTS_TEXT + ", "
                        + MessageTable.COL_SEND_DATE + ", "
                        + MessageTable.COL_IS_READ + ", "
                        + MessageTable.COL_SCHEDULED_DATE + ", "
                        + MessageTable.COL_TYPE + ", "
                        + MessageTable.COL_FILE_HOST + ", "
                        + MessageTable.COL_FILE_SESSION_ID + ", "
                        + MessageTable.COL_FILE_PATH + ", "
                        + MessageTable.COL_LINK_URL + ", "
                        + MessageTable.COL_IS_STARRED +
                        " ) SELECT "
                        + MessageTable.COL_ENTERPRISE_ID + ", "
                        + MessageTable.COL_USER_KEY + ", "
                        + MessageTable.COL_MESSAGE_KEY + ", "
                        + MessageTable.COL_SENDER_KEY + ", "
                        + MessageTable.COL_SENDER_ID + ", "
                        + MessageTable.COL_SENDER_NAME + ", "
                        + MessageTable.COL_RECIPIENT_TYPE + ", "
                        + MessageTable.COL_RECIPIENT + ", "
                        + MessageTable.COL_TITLE + ", "
                        + MessageTable.COL_CONTENTS_MSG + ", "
                        + MessageTable.COL_CONTENTS_TEXT + ", "
                        + MessageTable.COL_SEND_DATE + ", "
                        + MessageTable.COL_IS_READ + ", "
                        + MessageTable.COL_SCHEDULED_DATE + ", "
                        + MessageTable.COL_TYPE + ", "
                        + MessageTable.COL_FILE_HOST + ", "
                        + MessageTable.COL_FILE_SESSION_ID + ", "
                        + MessageTable.COL_FILE_PATH + ", "
                        + MessageTable.COL_LINK_URL + ", "
                        + MessageTable.COL_IS_STARRED + " "
                        + "FROM " + MessageTable.DROPPED_TABLE_NAME;

        private static final String SQL_COMMAND_CREATE_TABLE_WEBSITE_FETCH_HISTORY =
                "CREATE TABLE " + WebsiteFetchHistoryTable.TABLE_NAME + "("
                        + WebsiteFetchHistoryTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + WebsiteFetchHistoryTable.COL_SRC_URL_TEXT + " TEXT NOT NULL DEFAULT '', "
                        + WebsiteFetchHistoryTable.COL_TITLE_TEXT + " TEXT NOT NULL DEFAULT '', "
                        + WebsiteFetchHistoryTable.COL_IMAGE_URL_TEXT + " TEXT NOT NULL DEFAULT ''"
                        + ")";

        /**
         * The id columns default to -1, while the length and thumbnail sizes default to 0. date
         * has an empty-text default, like group_image.room_id.
         */
        private static final String SQL_COMMAND_CREATE_TABLE_IMAGE_FILE_INFO =
                "CREATE TABLE " + ImageFileInfoTable.TABLE_NAME + "("
                        + ImageFileInfoTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ImageFileInfoTable.COL_ENTERPRISE_ID_INTEGER + " INTEGER DEFAULT '-1', "
                        + ImageFileInfoTable.COL_FILE_ID_INTEGER + " INTEGER DEFAULT '-1', "
                        + ImageFileInfoTable.COL_CHAT_ID_LONG + " INTEGER DEFAULT '-1', "
                        + ImageFileInfoTable.COL_FILE_LENGTH_LONG + " INTEGER DEFAULT '0', "
                        + ImageFileInfoTable.COL_FILE_NAME_TEXT + " TEXT NOT NULL DEFAULT '', "
                        + ImageFileInfoTable.COL_THUMB_HEIGHT_INTEGER + " INTEGER DEFAULT '0', "
                        + ImageFileInfoTable.COL_THUMB_WIDTH_INTEGER + " INTEGER DEFAULT '0', "
                        + ImageFileInfoTable.COL_HOST_TEXT + " TEXT NOT NULL DEFAULT '', "
                        + ImageFileInfoTable.COL_DATE_LONG + " INTEGER DEFAULT ''"
                        + ")";

        /**
         * sticker_id is TEXT and not unique, so nothing in the schema merges two rows for the same
         * sticker.
         */
        private static final String SQL_COMMAND_CREATE_TABLE_STICKER_INFO =
                "CREATE TABLE " + StickerInfoTable.TABLE_NAME + "("
                        + StickerInfoTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + StickerInfoTable.COL_STICKER_ID + " TEXT DEFAULT '', "
                        + StickerInfoTable.COL_COUNT + " INTEGER DEFAULT '0', "
                        + StickerInfoTable.COL_IS_DOWNLOAD + " INTEGER DEFAULT '0', "
                        + StickerInfoTable.COL_LATEST_SELECTED_DATE + " INTEGER DEFAULT '0'"
                        + ")";

        /**
         * Passes no CursorFactory. SQLiteOpenHelper compares DATABASE_VERSION with the version
         * stored in the file to choose onCreate or onUpgrade on first open.
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            Cursor cursor = db.rawQuery("PRAGMA synchronous = 1", null);
            cursor.close();
            cursor = db.rawQuery("PRAGMA journal_mode = WAL", null);
            cursor.close();
        }

        /**
         * Runs only when the file does not exist yet. It creates all eight tables in their current
         * shape, so a new install never passes through onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            Log.d("DatabaseHelper", "onCreate (line 280): DB oncreate");

            db.execSQL(SQL_COMMAND_CREATE_TABLE_GROUP_IMAGE);
            db.execSQL(SQL_COMMAND_CREATE_TABLE_CHAT_ROOM);
            db.execSQL(SQL_COMMAND_CREATE_TABLE_CHAT_MSG);
            db.execSQL(SQL_COMMAND_CREATE_TABLE_LONG_MESSAGE);
            db.execSQL(SQL_COMMAND_CREATE_TABLE_WEBSITE_FETCH_HISTORY);
            db.execSQL(SQL_COMMAND_CREATE_TABLE_IMAGE_FILE_INFO);
            db.execSQL(SQL_COMMAND_CREATE_TABLE_STICKER_INFO);
            db.execSQL(SQL_COMMAND_CREATE_TABLE_MESSAGE);
        }

        /**
         * Switches on the file's old version and runs only that case's steps before break, with no
         * fall-through between cases. From version 1 it adds memberNames, empties chat_msg and
         * creates messages2. From version 2 it only creates messages2. From version 3 it creates
         * messages2, copies the rows of messages into it and empties messages. Any other old
         * version runs nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.d("DatabaseHelper", "onUpgrade (line 285): old = " + oldVersion + ", new = " + newVersion);

            switch (oldVersion) {
                case 1:// 멤버 이름을 추가해야 함.
                { // column 추가.
                    db.execSQL("ALTER TABLE " + ChatRoomTable.TABLE_NAME + " ADD COLUMN " + ChatRoomTable.COL_MEMBER_NAMES + " TEXT");
                }
                { // 기존 메시지가 지워 짐.
                    // A null where clause removes every row of chat_msg but keeps the table.
                    db.delete(ChatMsgTable.TABLE_NAME, null, null);
                    Log.d("DatabaseHelper", "onUpgrade (line 597): delete all message.");
                }
                { // messages2 테이블추가
                    db.execSQL(SQL_COMMAND_CREATE_TABLE_MESSAGE);
                }
                break;
                case 2: {// messages2 테이블추가
                    db.execSQL(SQL_COMMAND_CREATE_TABLE_MESSAGE);
                }
                break;
                case 3:
                    // messages2 table을 만들어 기존 table의 메시지를 복사하고, 기존 table의 메시지는 모두 지움.
                    db.execSQL(SQL_COMMAND_CREATE_TABLE_MESSAGE);
                    // Must follow the create statement above it, because the copy needs messages2
                    // to exist.
                    db.execSQL(SQL_COMMAND_RESTORE_TABLE_MESSAGE_FROM_DROPPED);
                    // A null where clause empties messages; the table itself remains in the file.
                    db.delete(MessageTable.DROPPED_TABLE_NAME, null, null);
                    break;
            }
        }
    }

}
