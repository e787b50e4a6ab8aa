/*
 * Builds a combined circular thumbnail for a group chat room from its members' cached profile
 * images. It writes the thumbnail as a PNG under the app cache directory and tracks each room's
 * result in a content-provider table keyed by enterprise code and room id. Intents are handled one
 * at a time on the IntentService worker thread: a generate request merges the images and
 * broadcasts the saved path, a sync request compares the stored member list with the current one
 * and requests regeneration when they differ or the file is gone, and a profile-changed request
 * regenerates every room whose stored list contains a changed member. Each table row holds the
 * comma-wrapped member list, the file path and a status that moves from ungenerated to generating
 * to finished. Members whose profile image is not yet in the ImageLoaderService map and the image
 * loader's disk cache become empty slots.
 */
package kr.pelvomex.k_messenger.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.model.response.Chat.Room;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.util.divideimage.ImageMerger;
import kr.pelvomex.k_messenger.util.divideimage.ImageUri;

/**
 * <pre>
 * 그룹 이미지를 조합한다.
 *
 * [주의 사항]
 *     프로필 이미지 load가 완료된 후에 호출할 것.
 **/
public class GroupImageService extends IntentService {
    private static final String TAG = "GroupImageService";

    /**
     * Action that builds a room's image, or reuses an existing file; it needs both the room id and
     * the member id array extras.
     */
    public static final String ACTION_GENERATE_GROUP_IMAGE = "kr.pelvomex.k_messenger.ACTION_GENERATE_GROUP_IMAGE";

    /**
     * Broadcast carrying the room id and EXTRA_FILE_PATH. It is sent both when a fresh image is
     * written and when an existing file is reused.
     */
    public static final String ACTION_GROUP_IMAGE_GENERATE_FINISHED = "kr.pelvomex.k_messenger.ACTION_GROUP_IMAGE_GENERATE_FINISHED";

    /**
     * Action that compares the given members, after dropping the user's own id, with the stored
     * list and regenerates only when they differ or the file is missing.
     */
    public static final String ACTION_SYNC_GROUP_IMAGE = "kr.pelvomex.k_messenger.ACTION_SYNC_GROUP_IMAGE";

    /**
     * Action whose member id array lists members whose profile image changed; each room row
     * containing one of them is regenerated.
     */
    public static final String ACTION_MEMBER_PROFILE_CHANGED = "kr.pelvomex.k_messenger.ACTION_MEMBER_PROFILE_CHANGED";

    public static final String EXTRA_ROOM_ID_LONG = "room_id";

    public static final String EXTRA_MEMBER_IDS_LONG_ARRAY = "extra_member_ids";

    public static final String EXTRA_FILE_PATH = "file_path";

    /**
     * Values of the status column; insertGroupImageInfo writes the literal 0, which matches this
     * value.
     */
    private static final int GENERATE_STATUS_UNGENERATED = 0;

    private static final int GENERATE_STATUS_GENERATING = 1;

    private static final int GENERATE_STATUS_GENERATE_FINISHED = 2;

    /**
     * Evaluated once when the class is initialized, so GlobalApplication.INSTANCE must be set by
     * then; the trailing slash lets file names be appended directly.
     */
    private static final String GROUP_IMAGE_DIRECTORY = GlobalApplication.INSTANCE.getCacheDir().toString() + "/group_thumb/";

    public static final String EXTENSION_NAME = "0";

    /**
     * Also wraps both ends of the stored list, so a LIKE match on ",id," finds whole ids only.
     */
    private static final String MEMBER_ID_SEPARATOR = "," ;

    public GroupImageService() {
        super("GroupImageService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the handlers below never
     * run concurrently with each other. Generate and profile-changed actions are matched ignoring
     * case, sync exactly; any other action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            Log.e(TAG, "onHandleIntent() : nullpointerException");
            return;
        }
        String action = intent.getAction();
        if(action == null) {
            Log.e(TAG, "onHandleIntent() : nullpointerException, action is NULL");
            return;
        }

        if(ACTION_GENERATE_GROUP_IMAGE.equalsIgnoreCase(action)) {
            generateGroupImage(intent);
        } else if(ACTION_SYNC_GROUP_IMAGE.equals(action)) {
            syncGroupImage(intent);
        } else if(ACTION_MEMBER_PROFILE_CHANGED.equalsIgnoreCase(action)) {
            handleMemberProfileChanged(intent);
        }
    }

    /**
     * Order matters: reuse an existing file if the row points at one, otherwise reset the row,
     * ensure a row exists, mark it generating, merge, then write and mark finished. If merging
     * fails, the row is marked finished with an empty path and nothing is broadcast. If writing
     * the file fails, the row stays generating with an empty path and no broadcast is sent.
     */
    private void generateGroupImage(Intent intent) {
        Log.i(TAG, "generateGroupImage() start");
        if (intent.hasExtra(EXTRA_ROOM_ID_LONG) == false) {
            Log.e(TAG, "onHandleIntent() : roomId NOT FOUND");
            return ;
        }
        if (intent.hasExtra(EXTRA_MEMBER_IDS_LONG_ARRAY) == false) {
            Log.e(TAG, "onHandleIntent() : memberIds NOT FOUND");
            return;
        }
        // -1 is only a fallback; the hasExtra check above means the value stored in the intent is
        // used.
        long roomId = -1;
        String enterpriseCode = GlobalSharedPreference.getEnterpriseCode(GlobalApplication.INSTANCE);
        roomId = intent.getLongExtra(EXTRA_ROOM_ID_LONG, roomId);
        long memberIds[] = intent.getLongArrayExtra(EXTRA_MEMBER_IDS_LONG_ARRAY);
        if( memberIds != null && memberIds.length > 0) {

            // A null path means no row exists yet; an empty path means a row exists without a
            // finished file. Both fall through to generation.
            String filePath = getGroupImageFilePath(this, enterpriseCode, roomId);
            if(filePath != null && filePath.length() > 0) {
                // 레코드는 존재하나 실제 file이 존재하지 않는 경우
                // => file을 재생성한다.
                if(isFilePhysicallyExists(filePath)) {
                    sendFinishedBroadcast(roomId, filePath);
                    return;
                } else {
                    // Clears the stored path and status so the row no longer points at the missing
                    // file while it is rebuilt.
                    updateGroupImageInfo(enterpriseCode, roomId, memberIds, GENERATE_STATUS_UNGENERATED, "");
                }
            }

            // Produces one entry per member, so for a non-empty memberIds this list is never
            // empty.
            ArrayList<ImageUri> imageUris = makeImageUrisFromMemberIds(memberIds);
            if (imageUris != null && imageUris.size() > 0) {
                insertGroupImageInfo(enterpriseCode, roomId, memberIds); // 맨 처음 레코드가 존재하지 않는 경우에만 삽입된다.
                // Also stores the current member list, so a later sync compares against these ids.
                updateGroupImageInfo(enterpriseCode, roomId, memberIds, GENERATE_STATUS_GENERATING, null);

                Bitmap bitmap = mergeGroupImage(imageUris);
                if (bitmap == null) {
                    Log.e(TAG, "onHandleIntent() : bitmap generate failed");
                    updateGroupImageInfo(enterpriseCode, roomId, memberIds, GENERATE_STATUS_GENERATE_FINISHED, null);
                    return;
                }
                // The name depends only on enterprise code and room id, so regenerating overwrites
                // the previous file at the same path.
                String fileName = makeFileName(enterpriseCode, roomId);
                String createdFilePath = writeBitmapIntoFile(bitmap, fileName);
                if (createdFilePath != null && createdFilePath.length() > 0) {
                    updateGroupImageInfo(enterpriseCode, roomId, memberIds, GENERATE_STATUS_GENERATE_FINISHED, createdFilePath);
                    sendFinishedBroadcast(roomId, createdFilePath);
                }

            } else {
                Log.e(TAG, "onHandleIntent() : imageUris generate failed");
                return;
            }

        } else {
            Log.e(TAG, "onHandleIntent() : memberIds EMPTY");
            return;
        }
        Log.i(TAG, "generateGroupImage() END");
    }

    /**
     * 실제 file이 존재하는지 확인한다.
     */
    private boolean isFilePhysicallyExists(String filePath) {
        // A null path makes the File constructor throw, which is caught, so null and empty paths
        // both report false.
        boolean retVal = false;

        try {
            File file = new File(filePath);
            retVal = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i(TAG, "isFilePhysicallyExists() : " + retVal + "  |  path : " + filePath);
        }
        return retVal;
    }

    /**
     * Returns true when at least one row matches the enterprise code and room id; used to decide
     * between insert and update.
     */
    private boolean hasGroupImageInfo(String enterpriseCode, long roomId) {
        boolean retVal = false;

        ContentResolver resolver = getContentResolver();
        String where = "enterprise_code = ? AND room_id = ?";
        String whereArgs[] = { enterpriseCode, String.valueOf(roomId)};
        Cursor cursor = resolver.query(CoolChatProvider.GroupImageTable.CONTENT_URI,
                null, where, whereArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                retVal = true;
            }
            cursor.close();
        }

        return retVal;
    }

    /**
     * Returns the stored file_path of the room's row: null when no row exists, and the empty
     * string when the row has no finished image. Static so code outside the service can look up
     * the cached path with its own Context.
     */
    public static String getGroupImageFilePath(Context context, String enterpriseCode, long roomId) {
        String filePath = null;

        ContentResolver resolver = context.getContentResolver();
        String where = "enterprise_code = ? AND room_id = ?";
        String whereArgs[] = { enterpriseCode, String.valueOf(roomId)};
        Cursor cursor = resolver.query(CoolChatProvider.GroupImageTable.CONTENT_URI,
                null, where, whereArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                filePath = cursor.getString(
                        cursor.getColumnIndexOrThrow("file_path"));
            }
            cursor.close();
        }

        return filePath;
    }

    /**
     * Maps each member id to the cached disk file of its profile image, using the URL recorded in
     * ImageLoaderService's map and the image loader's disk cache. A member with no URL, or whose
     * image is not in the disk cache, gets an ImageUri with a null Uri, so the output keeps the
     * input's count and order. For example, ids {3, 17} where only 17 is cached give [null, file
     * Uri].
     */
    private ArrayList<ImageUri> makeImageUrisFromMemberIds(long[] memberIds) {
        ArrayList<ImageUri> imageUris = new ArrayList();

        for (long memberId : memberIds) {
            String fileUri = ImageLoaderService.getProfileImageHashMap().get(memberId);
            Log.d(TAG, "makeImageUrisFromMemberIds (line 209): memberId : " + memberId + " | fileName: " + fileUri);

            if (Strings.isNullOrEmpty(fileUri)) {
                //해당 사람의 프로필 이미지가 없음.
                imageUris.add(new ImageUri(null));
            } else {
                File imageFile = ImageLoader.getInstance().getDiskCache().get(fileUri);
                if (imageFile != null) {
                    Uri fileUriObj = Uri.fromFile(imageFile);
                    Log.d(TAG, "makeImageUrisFromMemberIds (line 214): image file path: " + fileUriObj);
                    imageUris.add(new ImageUri(fileUriObj));
                    continue;
                }
                imageUris.add(new ImageUri(null));
            }
        }
        return imageUris;
    }

    /**
     * Passes the list in member order to ImageMerger and asks for the circular layout; the caller
     * treats a null result as failure.
     */
    private Bitmap mergeGroupImage(ArrayList<ImageUri> imageUris) {
        ImageMerger imageMerger;

        imageMerger = new ImageMerger(this, imageUris);
        return imageMerger.generateImage(ImageMerger.TYPE_CIRCLE);
    }

    /**
     * Creates the cache subdirectory if needed, writes the bitmap as PNG, and returns the written
     * path. It returns null if opening, compressing or flushing throws. The bitmap is recycled
     * only after a successful write, so the caller must not use it afterward.
     */
    private String writeBitmapIntoFile(Bitmap bitmap, String fileName) {
        String path = null;
        boolean success = true;

        File dirFile = new File(GROUP_IMAGE_DIRECTORY);
        if(dirFile.exists() == false) {
            dirFile.mkdirs();
        }

        File destFile = new File(GROUP_IMAGE_DIRECTORY + fileName);
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(destFile);

            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            // Closed in finally so the stream is released even when compress or flush throws; a
            // close failure is only logged and does not change the result.
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(success) {
            path = destFile.getPath();
        }
        return path;
    }

    /** fileName = {e_code}_{room_id}.{EXTENSION_NAME} */
    private static String makeFileName(String enterpriseCode, long roomId) {
        // For example, enterprise code "abc" and room 42 give "abc_42.0".
        return enterpriseCode + "_" + roomId + "." + EXTENSION_NAME;
    }

    /**
     * Restricting the intent to this package keeps the broadcast to the app's own receivers, which
     * read EXTRA_ROOM_ID_LONG and EXTRA_FILE_PATH.
     */
    private void sendFinishedBroadcast(long roomId, String createdPath) {
        Intent intent = new Intent(ACTION_GROUP_IMAGE_GENERATE_FINISHED);
        intent.putExtra(EXTRA_ROOM_ID_LONG, roomId);
        intent.putExtra(EXTRA_FILE_PATH, createdPath);
        intent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(intent);
        Log.i(TAG, "sendFinishedBroadcast() roomId : " + roomId + ", path : " + createdPath);
    }

    /**
     * Inserts a row with an empty path and status 0 only when none exists for the room. If one
     * exists, it instead resets that row to ungenerated with the given members and returns null. A
     * null enterprise code, non-positive room id or empty member list returns null without
     * touching the table.
     */
    private Uri insertGroupImageInfo(String enterpriseCode, long roomId, long[] memberIds) {
        if (enterpriseCode == null || roomId <= 0 || memberIds == null || memberIds.length <= 0) {
            Log.e(TAG, "insertGroupImageInfo() : nullpointerException");
            return null;
        }
        // 레코드가 이미 존재하는 경우
        if(hasGroupImageInfo(enterpriseCode, roomId)) {
            Log.w(TAG, "insertGroupImageInfo() : record already exists, call update instead of insert");
            updateGroupImageInfo(enterpriseCode, roomId, memberIds, GENERATE_STATUS_UNGENERATED, null);
            return null;
        }

        ContentResolver resolver = getContentResolver();

        Uri uri = null;
        ContentValues cv = new ContentValues();

        String memberIdsString = convertMemberIdsToString(memberIds);
        cv.put("created_data", System.currentTimeMillis());
        cv.put("enterprise_code", enterpriseCode);
        cv.put("file_path", "");
        cv.put("member_ids", memberIdsString);
        cv.put("room_id", roomId);
        // 0 equals GENERATE_STATUS_UNGENERATED.
        cv.put("status", 0);
        Log.i("Debug", "insertRecord() : memberIds : " + memberIdsString);
        uri = resolver.insert(CoolChatProvider.GroupImageTable.CONTENT_URI, cv);
        Log.v("Debug", "insertRecord() : finished : " + uri.toString());
        return uri;
    }

    /**
     * Updates the room's row and returns the number of rows changed, or returns 0 without a query
     * for a null enterprise code or non-positive room id. member_ids is replaced only when a
     * non-empty array is given, a null filePath is stored as the empty string, and status is
     * always written.
     */
    private int updateGroupImageInfo(String enterpriseCode, long roomId, long[] memberIds, int status, String filePath) {
        if (enterpriseCode == null || roomId <= 0) {
            Log.e(TAG, "updateGroupImageInfo() : nullpointerException");
            return 0;
        }
        ContentResolver resolver = getContentResolver();
        String where = "enterprise_code = ? AND room_id = ?";
        String whereArgs[] = { enterpriseCode, String.valueOf(roomId)};

        ContentValues values = new ContentValues();
        if(memberIds != null && memberIds.length > 0) {
            String memberIdsString = convertMemberIdsToString(memberIds);
            if(memberIdsString != null && memberIdsString.length() > 0) {
                values.put("member_ids", memberIdsString);
            }
        }
        values.put("file_path", filePath == null ? "" : filePath);
        values.put("status", status);

        return resolver.update(CoolChatProvider.GroupImageTable.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Deletes the room's row and returns the deleted count; a null enterprise code or non-positive
     * room id deletes nothing and returns 0.
     */
    private int deleteGroupImageInfo(String enterpriseCode, long roomId) {
        if (enterpriseCode == null || roomId <= 0) {
            Log.e(TAG, "deleteGroupImageInfo() : nullpointerException");
            return 0;
        }
        ContentResolver resolver = getContentResolver();
        String where = "enterprise_code = ? AND room_id = ?";
        String whereArgs[] = { enterpriseCode, String.valueOf(roomId)};

        return resolver.delete(CoolChatProvider.GroupImageTable.CONTENT_URI, where, whereArgs);
    }

    private void deleteGroupImageFile(String filePath) {
        if(filePath == null || filePath.length() <= 0) {
            Log.w(TAG, "deleteGroupImageFile() : nullpointerException");
            return;
        }

        boolean deleted = false;
        try {
            File file = new File(filePath);
            deleted = file.delete();

            DiskCacheUtils.removeFromCache("file://" + filePath, ImageLoader.getInstance().getDiskCache());
            MemoryCacheUtils.removeFromCache("file://" + filePath, ImageLoader.getInstance().getMemoryCache());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i(TAG, "deleteGroupImageFile() : deleted : " + deleted + "  |  " + filePath);
        }
    }

    /** memberIds = "," + memberId=1 + "," + memberId=2 + "," ... */
    private String convertMemberIdsToString(long[] memberIds) {
        // For example, {3, 17} gives ",3,17," and an empty array gives ","; getRoomIdsByMemberId's
        // LIKE pattern relies on the wrapping separators.
        StringBuilder builder = new StringBuilder();
        builder.append(MEMBER_ID_SEPARATOR);
        for(int i = 0; i < memberIds.length; i++) {
            builder.append(memberIds[i]);
            builder.append(MEMBER_ID_SEPARATOR);
        }

        return builder.toString();
    }

    /** "," + memberId=1 + "," + memberId=2 + "," ... */
    private long[] convertMemberIdsStringToArray(String memberIds) {
        // Returns null for null or empty input, while "," or ",," yield an empty array.
        if(memberIds == null || memberIds.length() <= 0) {
            Log.e(TAG, "convertMemberIdsStringToArray() : nullpointerException");
            return null;
        }

        // Splitting ",3,17," gives "", "3", "17", because String.split drops trailing empty
        // tokens; the empty leading token is skipped below. A non-numeric token makes
        // Long.parseLong throw NumberFormatException, which is not caught here.
        String []members = memberIds.split(MEMBER_ID_SEPARATOR); // tokenize
        ArrayList<Long> memberArrayList = new ArrayList();
        for(int i = 0; i < members.length; i++) {
            String member = members[i];
            if(member == null || member.isEmpty()) {
                continue;
            }
            memberArrayList.add(Long.parseLong(member));
        }


        long[] tempArray = new long[memberArrayList.size()];
        for(int i = 0; i < memberArrayList.size(); i++) {
            tempArray[i] = memberArrayList.get(i);
        }

        return tempArray;
    }

    /**
     * Only rooms that already have a row are checked; with no row, nothing is regenerated here.
     * When the sorted current ids (minus the user's own) differ from the stored ones, or the
     * stored file is missing, the old file, cache entries and row are deleted. A generate intent
     * for this package is then queued, which runs after this intent finishes because the service
     * handles intents in order.
     */
    private void syncGroupImage(Intent intent) {
        if(intent == null) {
            Log.e(TAG, "syncGroupImage() : nullpointerException");
            return;
        }
        if (intent.hasExtra(EXTRA_MEMBER_IDS_LONG_ARRAY) == false) {
            Log.e(TAG, "syncGroupImage() : memberIds NOT FOUND");
            return;
        }
        if (intent.hasExtra(EXTRA_ROOM_ID_LONG) == false) {
            Log.e(TAG, "syncGroupImage() : roomId NOT FOUND");
            return;
        }

        Log.i(TAG, "-------------------------------------------------------");
        Log.i(TAG, "syncGroupImage() : start");
        long[] memberIds = intent.getLongArrayExtra(EXTRA_MEMBER_IDS_LONG_ARRAY);
        long roomId = intent.getLongExtra(EXTRA_ROOM_ID_LONG, -1);

        // Drops the user's own id, so both the comparison and the regenerated image use the other
        // members only.
        long[] memberIdsWithoutMyId = removeMyId(memberIds);

        // start: retrieve previous member ids from db in order to compare with current ids
        boolean isSameType = false;
        ContentResolver resolver = getContentResolver();
        String enterpriseCode = String.valueOf(GlobalSharedPreference.getEnterpriseCode(GlobalApplication.INSTANCE));
        String where = "enterprise_code = ? AND room_id = ?";
        String whereArgs[] = { enterpriseCode , String.valueOf(roomId)};

        Cursor cursor = resolver.query(CoolChatProvider.GroupImageTable.CONTENT_URI,
                null, where, whereArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                // 그룹 멤버 구성이 변경되었으면...
                String memberIdsString = cursor.getString(
                        cursor.getColumnIndexOrThrow("member_ids"));
                long[] previousMemberIds = convertMemberIdsStringToArray(memberIdsString);

                // Sorting both arrays makes the comparison ignore order; for example, current {17,
                // 3} and stored ",3,17," compare equal. memberIdsWithoutMyId is sorted in place,
                // so the regenerate intent receives the sorted order.
                Arrays.sort(memberIdsWithoutMyId);
                Arrays.sort(previousMemberIds);
                // isSameType becomes true when the member set differs, and is forced true below
                // when the file is missing; true triggers regeneration.
                isSameType = Arrays.equals(memberIdsWithoutMyId, previousMemberIds) == false; // changed

                // 실제 file이 존재하지 않으면
                if(isFilePhysicallyExists(cursor.getString(
                        cursor.getColumnIndexOrThrow("file_path"))) == false) {
                    isSameType = true; // changed
                }

                if(isSameType) {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
                    deleteGroupImageFile(filePath); // delete processing
                    // Deleting the row means the queued generate request starts from no row and
                    // inserts a fresh one.
                    deleteGroupImageInfo(enterpriseCode, roomId);
                    // 회원 구성이 변경되었거나 file이 존재하지 않으면 다시 생성한다.
                    Intent generateGroupImageIntent = new Intent(ACTION_GENERATE_GROUP_IMAGE);
                    generateGroupImageIntent.setPackage(getPackageName());
                    generateGroupImageIntent.putExtra(EXTRA_MEMBER_IDS_LONG_ARRAY, memberIdsWithoutMyId);
                    generateGroupImageIntent.putExtra(EXTRA_ROOM_ID_LONG, roomId);
                    startService(generateGroupImageIntent);
                }
            }
            cursor.close();
        }
        // end: retrieve previous member ids from db in order to compare with current ids

        Log.i(TAG, "syncGroupImage() : end, invalidated : " + isSameType);
        Log.i(TAG, "-------------------------------------------------------");
    }

    /**
     * 자신의 회원 번호를 배열에서 제거한다.
     * @param memberIds
     */
    private long[] removeMyId(long[] memberIds) {
        // Returns null for a null or empty input. Every occurrence of the user's id is removed and
        // the other ids keep their order; for example, {5, 9, 5} with own id 9 gives {5, 5}.
        if(memberIds == null || memberIds.length <= 0) {
            Log.e(TAG, "removeMyId() : nullpointerException");
            return null;
        }
        long myId = GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE);
        ArrayList<Long> memberArrayList = new ArrayList<>();
        for (long memberId : memberIds) {
            if(myId != memberId) {
                memberArrayList.add(memberId);
            }
        }
        long[] tempArray = new long[memberArrayList.size()];
        for(int i = 0; i < memberArrayList.size(); i++) {
            tempArray[i] = memberArrayList.get(i);
        }
        return tempArray;
    }

    /**
     * Collects the rooms whose stored list contains any changed member. For each room, it deletes
     * the current file and cache entries, then calls generateGroupImage directly on this thread
     * with the stored member ids. The built intent needs no action because it is passed straight
     * to generateGroupImage instead of being started as a service.
     */
    private void handleMemberProfileChanged(Intent intent) {
        Log.d(TAG, "handleMemberProfileChanged (line 485): start");
        if (intent == null) {
            Log.e(TAG, "handleMemberProfileChanged() : nullpointerException");
            return;
        }
        if (intent.hasExtra(EXTRA_MEMBER_IDS_LONG_ARRAY) == false) {
            Log.e(TAG, "handleMemberProfileChanged() : memberIds NOT FOUND");
            return;
        }

        long memberId;
        ArrayList<Room> roomContainMember;
        long[] memberIds = intent.getLongArrayExtra(EXTRA_MEMBER_IDS_LONG_ARRAY);
        ArrayList<Room> roomBuffer = new ArrayList<>();

        String enterpriseCode = String.valueOf(GlobalSharedPreference.getEnterpriseCode(GlobalApplication.INSTANCE));
        // Members with a non-positive id or with no matching rooms are skipped; a room appears
        // once for each changed member it contains.
        for (long l : memberIds) {
            memberId = l;
            roomContainMember = getRoomIdsByMemberId(enterpriseCode, memberId);
            if (roomContainMember == null || roomContainMember.size() <= 0) {
                Log.e(TAG, "handleMemberProfileChanged() : roomContainMember is NULL");
                continue;
            }
            for(Room entry: roomContainMember) {
                roomBuffer.add(entry);
            }
        }

        // 각 방에 해당되는 member id를 조회하여 그룹 이미지를 다시 생성한다.
        long []tempMemberIds;
        for(Room room: roomBuffer) {
            String filePath = getGroupImageFilePath(this, enterpriseCode, room.getRoom());
            // Read from the row before regeneration; if the room has no row, this is null, and
            // generateGroupImage logs an empty member list and returns.
            tempMemberIds = getMemberIds(enterpriseCode, room.getRoom());
            // With the file gone, generateGroupImage finds the stored path missing on disk, resets
            // the row and builds a new image instead of reusing the old one.
            deleteGroupImageFile(filePath);
            Intent intent1 = new Intent();
            intent1.putExtra(EXTRA_ROOM_ID_LONG, room.getRoom());
            intent1.putExtra(EXTRA_MEMBER_IDS_LONG_ARRAY, tempMemberIds);
            generateGroupImage(intent1);
        }
    }

    /**
     * Returns the room's stored member ids parsed from member_ids, or null when no row exists or
     * the stored string is empty.
     */
    private long[] getMemberIds(String enterpriseCode, long roomId) {
        long []memberIds = null;
        ContentResolver resolver = getContentResolver();
        String where = "enterprise_code = ? AND room_id = ?";
        String whereArgs[] = { enterpriseCode, String.valueOf(roomId) };
        Cursor cursor = resolver.query(CoolChatProvider.GroupImageTable.CONTENT_URI,
                null, where, whereArgs, null);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                String memberIdsString = cursor.getString(
                        cursor.getColumnIndexOrThrow("member_ids"));
                memberIds = convertMemberIdsStringToArray(memberIdsString);
            }
            cursor.close();
        }

        return memberIds;
    }

    /**
     * Finds every row for the enterprise code whose member_ids contains the id as a whole entry,
     * and returns Room objects that carry only the room id. For memberId 17 the pattern is
     * '%,17,%', which matches ",3,17," but not ",171,". Returns null for a non-positive id and an
     * empty list when nothing matches.
     */
    private ArrayList<Room> getRoomIdsByMemberId(String enterpriseCode, long memberId) {
        if(memberId <= 0 ) {
            Log.e(TAG, "getRoomIdsByMemberId() : invalid memberId : " + memberId);
            return null;
        }

        ArrayList<Room> roomIds = new ArrayList<>();

        ContentResolver resolver = getContentResolver();

        String memberIdsToString = MEMBER_ID_SEPARATOR + memberId + MEMBER_ID_SEPARATOR;
        String where = "member_ids LIKE '%" + memberIdsToString + "%' AND "
                + "enterprise_code = ?";
        String whereArgs[] = { enterpriseCode };

        Cursor cursor = resolver.query(CoolChatProvider.GroupImageTable.CONTENT_URI, null, where, whereArgs, null);
        if(cursor != null) {
            Log.i("Debug", "getRoomidsByMemberId() : room count : " + cursor.getCount());

            if(cursor.moveToFirst()) {
                do {
                    long roomId = cursor.getLong(cursor.getColumnIndexOrThrow("room_id"));
                    Room room = new Room();
                    room.setRoom(roomId);
                    Log.d(TAG, "getRoomIdsByMemberId (line 569): roomId: " + roomId);
                    roomIds.add(room);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return roomIds;
    }
}
