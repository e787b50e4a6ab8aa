/*
 * Manages sticker rows in the provider's sticker table, all selected by sticker_id and with no
 * enterprise or user filter. A row holds a count, a download flag that reads back as true only
 * when it is 1, and is_selected, which holds a time. setLatestSelectedTime writes that time, and
 * getLatestSelectedStickerInfo sorts descending on it to return the most recently selected
 * sticker. Lookups map only the first matching row and close the cursor before returning.
 */
package kr.pelvomex.k_messenger.db.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import kr.pelvomex.k_messenger.db.model.StickerInfo;

/**
 * 스티커 테이블 처리
 *
 */
public class StickerInfoHandler {

    /**
     * True when at least one row has this sticker_id. A null cursor yields false.
     */
    public static boolean isExist(Context context, String stickerId) {
        ContentResolver cr = context.getContentResolver();
        String selection = "sticker_id = ?";
        String[] selectionArgs = {stickerId};
        Cursor cursor = cr.query(CoolChatProvider.StickerInfoTable.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor == null) {
            return false;
        }
        boolean isExist = cursor.moveToFirst();
        cursor.close();
        return isExist;
    }

    /**
     * 스티커 table 에 보여줄 데이터를 넣는다.
     * - is_download 값은 스티커의 다운로드 여부로 설정
     *
     * @param context
     * @param stickerInfo
     */
    public static void insert(Context context, StickerInfo stickerInfo) {
        // No existence check is made here; isExist can test for the sticker_id beforehand.
        // is_selected is not written, since only setLatestSelectedTime sets it.
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("sticker_id", stickerInfo.getStickerID());
        cv.put("count", stickerInfo.getCount());
        cv.put("is_download", stickerInfo.isDownload());
        cr.insert(CoolChatProvider.StickerInfoTable.CONTENT_URI, cv);
    }

    /**
     * 스티커 정보를 삭제
     *
     * @param context
     * @param stickerId
     */
    public static void delete(Context context, String stickerId) {
        ContentResolver cr = context.getContentResolver();
        String where = "sticker_id = ?";
        String[] selectionArgs = {stickerId};
        cr.delete(CoolChatProvider.StickerInfoTable.CONTENT_URI, where, selectionArgs);
    }

    /**
     * IS_DOWNLOAD 값 변경
     *
     * @param context
     * @param stickerID
     * @param isDownload
     */
    public static void updateIsDownload(Context context, String stickerID, int isDownload) {
        // The getters treat only 1 as downloaded, so any other int passed here reads back as
        // false.
        ContentResolver cr = context.getContentResolver();
        String where = "sticker_id = ?";
        String[] selectionArgs = {stickerID};
        ContentValues cv = new ContentValues();
        cv.put("is_download", isDownload);
        cr.update(CoolChatProvider.StickerInfoTable.CONTENT_URI, cv, where, selectionArgs);
    }

    /**
     * 데이터 테이블 내에 있는 stickerId 의 리스트 반환
     *
     * @param context
     * @return
     */
    public static ArrayList<String> getAllStickerIdList(Context context) {
        // Returns every sticker_id in provider order. The result is an empty list, never null,
        // when the table is empty or the cursor is null.
        ArrayList<String> stickerIdList = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CoolChatProvider.StickerInfoTable.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    stickerIdList.add(cursor.getString(cursor.getColumnIndexOrThrow("sticker_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return stickerIdList;
    }

    /**
     * stickerId 로 스티커 정보 반환
     *
     * @param context
     * @param stickerId
     * @return
     */
    public static StickerInfo getStickerInfo(Context context, String stickerId) {
        StickerInfo stickerInfo = null;
        ContentResolver cr = context.getContentResolver();
        String selection = "sticker_id = ?";
        String[] selectionArgs = {stickerId};
        Cursor cursor = cr.query(CoolChatProvider.StickerInfoTable.CONTENT_URI, null, selection, selectionArgs, null);
        // The cursor is closed on both the found and the not-found branches. Null is returned when
        // nothing matches.
        if (cursor != null && cursor.moveToFirst()) {
            String sticker_id = cursor.getString(cursor.getColumnIndexOrThrow("sticker_id"));
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            boolean isDownload = (cursor.getInt(cursor.getColumnIndexOrThrow("is_download")) == 1) ? true : false;
            cursor.close();
            stickerInfo = new StickerInfo(sticker_id, count, isDownload);
        } else if (cursor != null) {
            cursor.close();
        }
        return stickerInfo;
    }

    public static StickerInfo getLatestSelectedStickerInfo(Context context) {
        StickerInfo stickerInfo = null;
        ContentResolver cr = context.getContentResolver();
        // Sorting by is_selected descending puts the sticker with the largest time from
        // setLatestSelectedTime first, and only that row is mapped. For example, times 1000 and
        // 2000 return the 2000 sticker. The result is null when the table is empty.
        Cursor cursor = cr.query(CoolChatProvider.StickerInfoTable.CONTENT_URI, null, null, null, "is_selected DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String sticker_id = cursor.getString(cursor.getColumnIndexOrThrow("sticker_id"));
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                boolean isDownload = (cursor.getInt(cursor.getColumnIndexOrThrow("is_download")) == 1) ? true : false;
                stickerInfo = new StickerInfo(sticker_id, count, isDownload);
            }
            cursor.close();
        }
        return stickerInfo;
    }

    public static void setLatestSelectedTime(Context context, String stickerId, long selectedTime) {
        ContentResolver cr = context.getContentResolver();
        String where = "sticker_id = ?";
        String[] selectionArgs = {stickerId};
        ContentValues cv = new ContentValues();
        // is_selected holds a long time value rather than a 0/1 flag. That is what lets the
        // descending sort pick the latest selection.
        cv.put("is_selected", selectedTime);
        cr.update(CoolChatProvider.StickerInfoTable.CONTENT_URI, cv, where, selectionArgs);
    }
}
