/*
 * Configures the shared Universal Image Loader and uses its memory and disk caches to show
 * profile, chat-thumbnail and local images, and runs background tasks that sync profile images and
 * stickers with remote servers. Profile sync is a chain: CheckLatestImageAsyncTask asks which
 * members changed, FindImageAsyncTask fetches their image records, and DownloadImageAsyncTask
 * saves the thumbnails, each task starting the next from its onPostExecute. The tasks share two
 * pieces of state: the static member-key-to-filename map, and the latest profile image date kept
 * in shared preferences. Every method that reaches the disk cache needs initImageLoader to have
 * run first. Sticker tasks report back through listener interfaces, and profile downloads announce
 * the changed members with an EventBus RefreshEvent.
 */
package kr.pelvomex.k_messenger.ui.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.model.ProfileImageData;
import kr.pelvomex.k_messenger.db.model.StickerInfo;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.StickerInfoHandler;
import kr.pelvomex.k_messenger.event.RefreshEvent;
import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.util.ChatImageUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.UrlConnectionBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageLoaderService {
    private final static String TAG = "ImageLoaderService";

    /**
     * Path suffixes appended to the image server URL read from preferences; the three profile
     * endpoints share that base URL.
     */
    private static final String URL_LATEST = "/latest";
    public static final String URL_FIND_IMAGE = "/findImage";
    private static final String URL_DELETE = "/deleteImage";
    /**
     * Format of both the server's createdAt header and the stored latest date. Because 'Z' is a
     * quoted literal, both sides are parsed in the device's default time zone, so comparing them
     * still keeps their order.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Created lazily by getInstance on first use.
     */
    private static ImageLoaderService INSTANCE;

    /**
     * Maps a member key to that member's profile image filename. The same filename is the
     * disk-cache key used when the image is saved and looked up.
     */
    private static HashMap<Long, String> profileImageHashMap;

    public static ImageLoaderService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ImageLoaderService();
        }
        return INSTANCE;
    }

    @Deprecated
    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Builds the map from the database on first access, so callers always get a filled map after
     * the first call.
     */
    public static HashMap<Long, String> getProfileImageHashMap() {
        if (profileImageHashMap == null) {
            getInstance().initProfileImageHashMap();
        }
        return profileImageHashMap;
    }

    /**
     * Sets up the disk cache in the app cache directory with no size limit and a 100 MB memory LRU
     * (100 * 1024 * 1024 = 104,857,600 bytes). LIFO order loads the most recently requested images
     * first. Cache file names are MD5 hashes of the image URI, so any later lookup must pass
     * exactly the same key string that was used to save.
     */
    public void initImageLoader() {
        File cacheDir = GlobalApplication.INSTANCE.getCacheDir();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(GlobalApplication.INSTANCE)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .memoryCache(new LruMemoryCache(100 * 1024 * 1024))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Replaces any previous map with one entry per Member row. A member with no image URL gets a
     * null value.
     */
    public void initProfileImageHashMap() {
        profileImageHashMap = new HashMap<>();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        List<Member> memberList = databaseHelper.getMemberDao().queryForAll();
        for (Member member : memberList) {
            profileImageHashMap.put(member.getKey(), member.getProfileImgUrl());
        }
    }

    /**
     * Reads only from the disk cache and never from the network. If the url key is not cached, or
     * the file does not decode, the view keeps whatever drawable it already had. The bitmap is
     * decoded at full size on the calling thread and drawn with corner radius 200 and margin 0.
     */
    public void setProfileImage(ImageView imageView, String url) {
        ImageViewAware imageViewAware = new ImageViewAware(imageView, false);
        File imageFile = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
        if (imageFile != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (bitmap != null) {
                imageViewAware.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(bitmap, 200, 0));
            }
        }
    }

    /**
     * Routes the file through the loader so the decoded result lands in both caches.
     * IN_SAMPLE_POWER_OF_2 downsamples by 2, 4, 8 and so on. RGB_565 uses 2 bytes per pixel
     * instead of 4, EXIF rotation is applied, and corners are rounded by 20 pixels.
     */
    public void setLocalImage(ImageView imageView, ImageSize imageSize, File image) {
        //Loader option 설정
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)//이미지 캐시 체크
                .cacheOnDisk(true)//이미지 캐시 디스크에 생성
                .resetViewBeforeLoading(false)//로딩 전에 아미지뷰 리셋
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(20))//이미지 Rounding
                .build();

        String imageUri = Uri.fromFile(image).toString();

        getImageLoader().displayImage(imageUri, imageView, options);
    }


    /**
     * Looks up the thumbnail in the disk cache under the file message's name. On a hit it shows
     * the cached file. On a miss it shows a placeholder and, unless the chat is expired, asks
     * FileDService to download the thumbnail. This call does not display the downloaded result
     * itself.
     */
    public void setThumbnailImage(final ImageView imageView, final long roomId, final long chatId, final FileMsg fileMsg, long time, ImageSize imageSize) {
        final long chatTime = time;

        File cacheStorage = DiskCacheUtils.findInCache(fileMsg.getName(), ImageLoader.getInstance().getDiskCache());
        // Expiry is judged from the chat message time, not from the file.
        boolean isExpiredFile = CommonUtils.isExpiredFile(new Date(chatTime));
        if(cacheStorage == null) {
            // The no-image placeholder is set first and replaced by the expired image only when
            // the chat is expired.
            imageView.setImageResource(R.drawable.img_noimg);
            if(isExpiredFile) {
                imageView.setImageResource(R.drawable.img_expire);
            } else {
                final int roomType = ChatRoomDataHandler.getRoomType(GlobalApplication.INSTANCE, roomId);
                // Ordinary chat is the default file type; secret rooms switch it so the download
                // uses the secret-chat type.
                int fileType = FileDWorker.TYPE_CHAT;
                if(ChatUtils.isSecretRoom(roomType)) {
                    fileType = FileDWorker.TYPE_SECRET_CHAT;
                }
                FileDService.getInstance().downloadThumbnail(GlobalApplication.INSTANCE, chatId, roomId, fileMsg, fileType);
            }
        } else {
            setLocalImage(imageView, imageSize, cacheStorage);
        }
    }

    /**
     * Computes a thumbnail size bounded by MAX_THUMBNAIL_SIZE and decodes the image synchronously,
     * which blocks the caller. The bitmap is stored in the disk cache under the file-system-safe
     * form of key. The returned size is half the thumbnail size with integer division: 400x301
     * gives 200x150.
     */
    public ImageSize makeTemporaryThumbnail(Uri uri, String key) {
        Log.i("Debug", "makeTemporaryThumbnail() : " + uri.toString());

        ImageSize imageSize = ChatImageUtils.getThumbnailSize(uri.getPath(), CoolchatDef.MAX_THUMBNAIL_SIZE);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // Uri.decode turns percent-escapes back into characters before handing the string to the
        // loader, for example %20 back to a space.
        Bitmap bitmap = getImageLoader().loadImageSync(Uri.decode(uri.toString()), imageSize, options);
        if(bitmap == null) {
            // The fallback decodes the file at full resolution with no sampling or EXIF handling.
            bitmap = BitmapFactory.decodeFile(uri.getPath());
        }
        try {
            // A later lookup must convert the same key the same way, or it will miss this cache
            // entry.
            String fileMD5 = CommonUtils.toFileSystemSafeName(key);
            ImageLoader.getInstance().getDiskCache().save(fileMD5, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ImageSize(imageSize.getWidth()/2, imageSize.getHeight()/2);
    }

    /**
     * Starts the profile sync chain; the follow-up tasks run only if this step finds changed
     * members.
     */
    public void checkLatestImage() {
        new CheckLatestImageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Single-member shortcut that skips the latest and find steps and goes straight to the
     * download task with one record.
     */
    public void downloadImage(long memberKey, String host, String path,String filename) {
        List<ProfileImageData> dataList = new ArrayList<>();
        dataList.add(new ProfileImageData(memberKey, host, path, filename));
        new DownloadImageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataList);
    }

    /**
     * Resets the stored date to the Unix epoch before starting the chain, so the next latest
     * request sends the epoch as its date.
     */
    public void reloadAllProfileImages() {
        GlobalSharedPreference.setLatestProfileImageDate(GlobalApplication.INSTANCE, "1970-01-01T00:00:00.000Z");
        new CheckLatestImageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void deleteProfileImage() {
        new DeleteProfileImageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the stored latest date and expects JSON with a boolean result and a data array of
     * member keys. It returns null for a missing response, a false result, an empty list or any
     * exception, and null stops the chain in onPostExecute.
     */
    public class CheckLatestImageAsyncTask extends AsyncTask<Void, Void, List<Long>> {
        @Override
        protected List<Long> doInBackground(Void... params) {
            try {
                String imageServerUrl = GlobalSharedPreference.getImageServerUrl(GlobalApplication.INSTANCE);
                JSONObject jsonObject = httpPostLatest(imageServerUrl);
                // A missing or non-boolean result throws JSONException, which the catch turns into
                // a null return.
                if (jsonObject != null && jsonObject.getBoolean("result")) {
                    List<Long> memberList = (new Gson()).fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<Long>>(){}.getType());

                    if (memberList.size() > 0) {
                        Log.i("CheckLatestImageAsyncTask", "key found");
                        return memberList;
                    } else {
                        Log.i("CheckLatestImageAsyncTask", "key not found, did not update profile image");
                        return null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Long> memberList) {
            // Runs on the main thread and starts the next step of the chain only when keys were
            // found.
            if(memberList != null) {
                new FindImageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, memberList);
            }
        }

        /**
         * Sends the enterprise, member and user identity from preferences as headers, and the
         * stored date as a form value.
         */
        public JSONObject httpPostLatest(String url) {
            ArrayList<BasicNameValuePair> headers = new ArrayList<>();
            headers.add(new BasicNameValuePair("enterkey", String.valueOf(GlobalSharedPreference.getEnterpriseId(GlobalApplication.INSTANCE))));
            headers.add(new BasicNameValuePair("memberkey", String.valueOf(GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE))));
            headers.add(new BasicNameValuePair("userid", String.valueOf(GlobalSharedPreference.getUserId(GlobalApplication.INSTANCE))));

            List<BasicNameValuePair> values = new ArrayList<>();

            Log.d("TAG", "getLatestProfileImageDate : " + GlobalSharedPreference.getLatestProfileImageDate(GlobalApplication.INSTANCE));
            values.add(new BasicNameValuePair("lastestDate", GlobalSharedPreference.getLatestProfileImageDate(GlobalApplication.INSTANCE)));

            return new UrlConnectionBuilder(url + URL_LATEST).setMethod("POST").setHeaders(headers).setValues(values).execute().getJSONObject();
        }
    }

    /**
     * Posts the changed member keys and parses the data array into ProfileImageData records
     * holding host, path and filename for each member. It returns null on failure, which ends the
     * chain.
     */
    public class FindImageAsyncTask extends AsyncTask<List<Long>, Void, List<ProfileImageData>> {
        @Override
        protected List<ProfileImageData> doInBackground(List<Long>... params) {
            List<Long> memberKeyList = params[0];
            String imageServerUrl = GlobalSharedPreference.getImageServerUrl(GlobalApplication.INSTANCE);
            JSONObject jsonObject = httpPostFindImage(imageServerUrl, memberKeyList);
            try {
                if(jsonObject != null && jsonObject.getBoolean("result")) {
                    java.lang.reflect.Type dataListType = new TypeToken<List<ProfileImageData>>() {
                    }.getType();
                    return (new Gson()).fromJson(jsonObject.getJSONArray("data").toString(), dataListType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ProfileImageData> dataList) {
            if(dataList != null) {
                new DownloadImageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataList);
            }
        }

        public JSONObject httpPostFindImage(String url, List<Long> memberKeyList) {
            ArrayList<BasicNameValuePair> headers = new ArrayList<>();
            headers.add(new BasicNameValuePair("enterkey", String.valueOf(GlobalSharedPreference.getEnterpriseId(GlobalApplication.INSTANCE))));
            headers.add(new BasicNameValuePair("memberkey", String.valueOf(GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE))));
            headers.add(new BasicNameValuePair("userid", String.valueOf(GlobalSharedPreference.getUserId(GlobalApplication.INSTANCE))));

            List<BasicNameValuePair> values = new ArrayList<>();

            JsonObject jsonObject = new JsonObject();
            // The form value is a JSON object wrapping the key array; keys 3 and 7 give
            // {"memberKeys":[3,7]}.
            jsonObject.add("memberKeys", (new Gson()).toJsonTree(memberKeyList.toArray()));
            values.add(new BasicNameValuePair("memberKeys", jsonObject.toString()));

            return new UrlConnectionBuilder(url + URL_FIND_IMAGE).setMethod("POST").setHeaders(headers).setValues(values).execute().getJSONObject();
        }
    }

    /**
     * Handles each record. An empty filename means the member went back to the default image, so
     * the map entry and the old cached file are removed. Otherwise it downloads the thumbnail,
     * saves it under its filename and records the filename in the map. Every record, whether or
     * not its download worked, updates the member row and is added to the refresh list. This code
     * writes to the static map directly, so the map must already have been built.
     */
    public class DownloadImageAsyncTask extends AsyncTask<List<ProfileImageData>, Void, ArrayList<Long>> {
        @Override
        protected ArrayList<Long> doInBackground(List<ProfileImageData>... params) {
            List<ProfileImageData> profileImageList = params[0];
            ArrayList<Long> refreshMemberKey = new ArrayList<>();
            // One formatter per run, confined to this background thread.
            final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
            // Holds the createdAt of the last record, in list order, whose date is after the
            // stored date. It is written to preferences only once, after the loop.
            String responseString = null;
            for (ProfileImageData profileImage : profileImageList) {
                if (!Strings.isNullOrEmpty(profileImage.getFilename())) {
                    // The URL is built by plain concatenation, so path must end with a slash: path
                    // "p/" and filename "f.png" give "p/thumb/f.png" after the host.
                    UrlConnectionBuilder.UrlConnectionData responseData = httpGetDownloadImage(profileImage.getHost() + profileImage.getPath() + "thumb/" + profileImage.getFilename());
                    if (responseData != null) {
                        try {
                            Map<String, List<String>> headerMap = responseData.getHeaderFields();
                            String createdAt = null;
                            // The header is looked up by the exact name createdAt, and surrounding
                            // double quotes are stripped before parsing.
                            if (headerMap.containsKey("createdAt")) {
                                createdAt = headerMap.get("createdAt").get(0).replace("\"", "");
                            }

                            // A ParseException here jumps to the catch, which also skips saving
                            // this record's bitmap.
                            if (createdAt != null && dateFormat.parse(createdAt.replace("\"", "")).getTime() > dateFormat.parse(GlobalSharedPreference.getLatestProfileImageDate(GlobalApplication.INSTANCE).replace("\"", "")).getTime()) {
                                Log.d("DownloadImageAsyncTask", "doInBackground (line 423): [프로필 이미지를 새로 받은 시간 갱신] " + createdAt);
                                responseString = createdAt;
                            }

                            Bitmap bitmap = responseData.getBitmap();
                            if (bitmap != null) {
                                // Saves under the bare filename, the key that setProfileImage and
                                // the map use.
                                boolean isSaveSuccess = ImageLoader.getInstance().getDiskCache().save(profileImage.getFilename(), bitmap);
                                if (isSaveSuccess) {
                                    Log.d("DownloadImageAsyncTask", "doInBackground (line 593): " + String.format("save profile image success. memberKey: %d, fileName: %s", profileImage.getMemberKey(), profileImage.getFilename()));
                                    profileImageHashMap.put(profileImage.getMemberKey(), profileImage.getFilename());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // 기본 이미지 사용으로 변경
                    String oldFilename = profileImageHashMap.remove(profileImage.getMemberKey());
                    if (!Strings.isNullOrEmpty(oldFilename)) {
                        // The old image is removed only when a filename was recorded for this
                        // member.
                        ImageLoader.getInstance().getDiskCache().remove(oldFilename);
                    }
                }
                Log.d("DownloadImageAsyncTask", "doInBackground (line 582): update profile image url");
                // The row is updated for every record; for the default-image case this writes the
                // empty or null filename.
                final UpdateBuilder<Member, Long> updateBuilder = DatabaseHelper.getInstance().getMemberDao().updateBuilder();
                try {
                    updateBuilder.where().eq("key", profileImage.getMemberKey());
                    updateBuilder.updateColumnValue("profileImgUrl", profileImage.getFilename());
                    updateBuilder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                refreshMemberKey.add(profileImage.getMemberKey());
            }
            // Writes the date only when at least one record was newer, so a run with no newer
            // dates leaves the stored date unchanged.
            if (!Strings.isNullOrEmpty(responseString)) {
                GlobalSharedPreference.setLatestProfileImageDate(GlobalApplication.INSTANCE, responseString);
            }
            return refreshMemberKey;
        }

        @Override
        protected void onPostExecute(ArrayList<Long> memberKeyList) {
            // Posts from the main thread with every processed member key so that views showing
            // those members can redraw.
            EventBus.getDefault().post(new RefreshEvent(memberKeyList));
        }

        public UrlConnectionBuilder.UrlConnectionData httpGetDownloadImage(String url) {
            ArrayList<BasicNameValuePair> headers = new ArrayList<>();
            headers.add(new BasicNameValuePair("enterkey", String.valueOf(GlobalSharedPreference.getEnterpriseId(GlobalApplication.INSTANCE))));
            headers.add(new BasicNameValuePair("memberkey", String.valueOf(GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE))));
            headers.add(new BasicNameValuePair("userid", String.valueOf(GlobalSharedPreference.getUserId(GlobalApplication.INSTANCE))));

            return new UrlConnectionBuilder(url).setMethod("GET").setHeaders(headers).execute();
        }
    }

    /**
     * Asks the server to delete the current user's profile image. The result is compared as the
     * string "true", and org.json's getString also turns a boolean true into that text. A null
     * response throws inside the try and is reported as failure.
     */
    public class DeleteProfileImageAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            String imageServerUrl = GlobalSharedPreference.getImageServerUrl(GlobalApplication.INSTANCE);
            JSONObject jsonObject = httpDeleteProfileImage(imageServerUrl);
            try {
                if(jsonObject.getString("result").equals("true")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Only logs the outcome; no cache or map entry is changed here.
            if(isSuccess) {
                Log.d(TAG, "onPostExecute (line 515): DeleteProfileImageAsyncTask success");
            } else {
                Log.e(TAG, "DeleteProfileImageAsyncTask failed");
            }
            super.onPostExecute(isSuccess);
        }
    }

    /**
     * Sends only the identity headers, with no form values.
     */
    public JSONObject httpDeleteProfileImage(String url) {
        ArrayList<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("enterkey", String.valueOf(GlobalSharedPreference.getEnterpriseId(GlobalApplication.INSTANCE))));
        headers.add(new BasicNameValuePair("memberkey", String.valueOf(GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE))));
        headers.add(new BasicNameValuePair("userid", String.valueOf(GlobalSharedPreference.getUserId(GlobalApplication.INSTANCE))));

        return new UrlConnectionBuilder(url + URL_DELETE).setMethod("POST").setHeaders(headers).execute().getJSONObject();
    }

    public void findStickerInfo(findStickerInfoAsyncTask.OnFindStickerListener listener) {
        new findStickerInfoAsyncTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the locally stored sticker version. A null data field means the versions match and
     * nothing changes. Otherwise the local sticker table is reconciled with the server list:
     * missing IDs are inserted, local IDs absent from the list are deleted, and then the new
     * version is stored. It returns true whenever the result is "true", including the unchanged
     * case.
     */
    public static class findStickerInfoAsyncTask extends AsyncTask<Void, Void, Boolean> {
        public interface OnFindStickerListener {
            void onFinish();
            void onFailed();
        }

        OnFindStickerListener listener;

        public findStickerInfoAsyncTask(OnFindStickerListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject jsonObject = httpGetStickerInfo("https://sticker-cdn.example/stickerfind", GlobalSharedPreference.getStickerVersion(GlobalApplication.INSTANCE));
            if(jsonObject != null) {
                try {
                    if(jsonObject.getString("result").equals("true")) {
                        if(jsonObject.isNull("data")) {
                            Log.d(TAG, "doInBackground (line 578): Sticker 버전이 같음");
                        } else {
                            // 로컬에서 가지고 있는 아이디 목록을 가져옴
                            HashSet<String> stickerIdSet = new HashSet<>(StickerInfoHandler.getAllStickerIdList(GlobalApplication.INSTANCE));
                            JSONArray data = jsonObject.getJSONArray("data");
                            Log.d(TAG, "doInBackground (line 554): Sticker info = " + data.toString());
                            Gson gson = new Gson();
                            java.lang.reflect.Type listType = new TypeToken<List<StickerInfo>>() {
                            }.getType();
                            List<StickerInfo> stickerInfoList = gson.fromJson(data.toString(), listType);
                            for (StickerInfo stickerInfo : stickerInfoList) {
                                // Stickers already stored are left as they are; their fields are
                                // not refreshed from the server copy.
                                if(!StickerInfoHandler.isExist(GlobalApplication.INSTANCE, stickerInfo.getStickerID())) {
                                    StickerInfoHandler.insert(GlobalApplication.INSTANCE, stickerInfo);
                                }
                                // hash set 에서 서버에서 받은 스티커 아이디 삭제
                                stickerIdSet.remove(stickerInfo.getStickerID());
                            }
                            // 서버에서 받은 데이터로 hash set을 업데이트한 후에 hash set에 남은 아이템을 로컬 디비에서 삭제
                            for (String s : stickerIdSet) {
                                // Whatever is left in the set exists locally but is no longer
                                // offered by the server.
                                StickerInfoHandler.delete(GlobalApplication.INSTANCE, s);
                            }
                            // The version is saved last, so an exception during the reconcile
                            // leaves the old version and the next run fetches the list again.
                            String version = jsonObject.getString("version");
                            GlobalSharedPreference.setStickerVersion(GlobalApplication.INSTANCE, version);
                        }
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread; the listener passed to the constructor is called without a
            // null check.
            if(aBoolean) {
                listener.onFinish();
            } else {
                listener.onFailed();
            }
            super.onPostExecute(aBoolean);
        }

        /**
         * Sends only a form-encoded content type, with no identity headers, and the stored version
         * as the single value.
         */
        public JSONObject httpGetStickerInfo(String url, String stickerVersion) {
            ArrayList<BasicNameValuePair> headers = new ArrayList<>();
            headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));

            List<BasicNameValuePair> values = new ArrayList<>();
            values.add(new BasicNameValuePair("version", stickerVersion));

            return new UrlConnectionBuilder(url).setMethod("POST").setHeaders(headers).setValues(values).execute().getJSONObject();
        }
    }

    public void downloadStickerImage(DownloadStickerImageAsyncTask.OnDownloadStickerListener listener, String... params) {
        new DownloadStickerImageAsyncTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Downloads each path from the sticker CDN and saves it in the disk cache under the same path.
     * A save that returns false aborts with null and calls onFailed. An exception for one path is
     * only logged, and the loop continues. On success the first path is handed to onFinish as the
     * sticker key.
     */
    public static class DownloadStickerImageAsyncTask extends AsyncTask<String, Void, String> {
        public interface OnDownloadStickerListener {
            void onFinish(String stickerKey);
            void onFailed();
        }

        OnDownloadStickerListener listener;

        public DownloadStickerImageAsyncTask(OnDownloadStickerListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... uriList) {
            for (String uri : uriList) {
                try {
                    Bitmap bitmap = httpDownloadSticker("https://sticker-cdn.example/" + uri);
                    boolean isSaveSuccess = ImageLoader.getInstance().getDiskCache().save(uri, bitmap);
                    if(isSaveSuccess) {
                        Log.d(TAG, "DownloadStickerImageAsyncTask (line 648): 스티커 이미지 저장 완료 | uri = " + uri);
                    } else {
                        Log.e(TAG, "DownloadStickerImageAsyncTask (line 650): 스티커 이미지 저장 실패");
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The result is the first argument, not the last one processed.
            return uriList[0];
        }

        @Override
        protected void onPostExecute(String stickerKey) {
            if(stickerKey != null) {
                listener.onFinish(stickerKey);
            } else {
                listener.onFailed();
            }
            super.onPostExecute(stickerKey);
        }

        public Bitmap httpDownloadSticker(String url) {
            ArrayList<BasicNameValuePair> headers = new ArrayList<>();
            headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));
            return new UrlConnectionBuilder(url).setMethod("GET").setHeaders(headers).execute().getBitmap();
        }
    }

    public void downloadStickerZipFile(String stickerKey, DownloadStickerZipFileAsyncTask.OnDownloadZipFileListener listener) {
        new DownloadStickerZipFileAsyncTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stickerKey);
    }

    /**
     * Downloads stickerKey/stickerKey.zip from the sticker CDN and saves each entry's image under
     * stickerKey/entryName. Any failed save or exception yields null, which calls onFailed. On
     * success the sticker is marked downloaded before the listener is told.
     */
    public static class DownloadStickerZipFileAsyncTask extends AsyncTask<String, Void, String> {
        public interface OnDownloadZipFileListener {
            void onFinish(String stickerKey);
            void onFailed();
        }

        OnDownloadZipFileListener listener;

        public DownloadStickerZipFileAsyncTask(OnDownloadZipFileListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            String stickerKey = params[0];
            List<ZipEntry> zipEntryList = httpDownloadZipFile("https://sticker-cdn.example/" + stickerKey + "/" + stickerKey + ".zip");
            try {
                Log.d(TAG, "doInBackground (line 664): =-=-=-=-=-= 스티커 zip 파일 다운로드 시작 =-=-=-=-=-=");
                Log.d(TAG, "doInBackground (line 666): =-=-=-=-=-= 스티커 zip 파일 다운로드 완료 =-=-=-=-=-=");
                Log.d(TAG, "doInBackground (line 667): =-=-=-=-=-= 압축 해제 중... =-=-=-=-=-=");
                for (ZipEntry zipEntry : zipEntryList) {
                    String uri = zipEntry.getName();
                    // The image bytes are read from each entry's extra field as returned by
                    // getZipEntryList.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(zipEntry.getExtra(), 0, zipEntry.getExtra().length);
                    boolean isSaveSuccess = ImageLoader.getInstance().getDiskCache().save(stickerKey + "/" + uri, bitmap);
                    if(isSaveSuccess) {
                        Log.d(TAG, "doInBackground (line 687): 스티커 이미지 저장 완료 | uri = " + stickerKey + "/" + uri);
                    } else {
                        Log.e(TAG, "doInBackground (line 687): 스티커 이미지 저장 실패 | uri = " + stickerKey + "/" + uri);
                        return null;
                    }
                }
                Log.d(TAG, "doInBackground (line 680): =-=-=-=-=-= 압축 해제 완료 =-=-=-=-=-=");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return stickerKey;
        }

        @Override
        protected void onPostExecute(String stickerKey) {
            if(!Strings.isNullOrEmpty(stickerKey)) {
                // The flag is set on the main thread, after every entry was saved, so a partial
                // download never marks the sticker as downloaded.
                StickerInfoHandler.updateIsDownload(GlobalApplication.INSTANCE, stickerKey, 1);
                listener.onFinish(stickerKey);
            } else {
                listener.onFailed();
            }
            super.onPostExecute(stickerKey);
        }

        private List<ZipEntry> httpDownloadZipFile(String url) {
            ArrayList<BasicNameValuePair> headers = new ArrayList<>();
            headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));
            return new UrlConnectionBuilder(url).setMethod("GET").setHeaders(headers).execute().getZipEntryList();
        }
    }

    /**
     * Downloads an advertiser image in the background and stores it in the disk cache under uri.
     */
    public void getAdvertiserProfileImage(String uri, long key, int thumb) {
        Log.d(TAG, "getAdvertiserProfileImage (line 561): uri = " + uri + " key = " + key + " thumb = " + thumb);
        new DownloadAdvertiserProfileImageAsyncTask(uri, key, thumb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * uri, key and thumb come in through the constructor rather than execute arguments. On a
     * successful save, a RefreshEvent carrying just this key is posted so that views showing it
     * can redraw.
     */
    public static class DownloadAdvertiserProfileImageAsyncTask extends AsyncTask<String, Void, Boolean> {
        private String uri;
        private long key;
        private int thumb;

        public DownloadAdvertiserProfileImageAsyncTask(String uri, long key, int thumb) {
            this.uri = uri;
            this.key = key;
            this.thumb = thumb;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Bitmap bitmap = httpDownloadAdvertiserProfileImage(GlobalSharedPreference.getImageServerUrl(GlobalApplication.INSTANCE) + "/adventiser", key, thumb);
                // A null bitmap or a failed save both end in false, and then no refresh event is
                // posted.
                boolean isSaveSuccess = ImageLoader.getInstance().getDiskCache().save(uri, bitmap);
                if(isSaveSuccess) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(success) {
                Log.d("TAG", "doInBackground (line 818): Advertiser profile image 다운로드 성공");
                ArrayList<Long> memberKeyList = new ArrayList<>();
                memberKeyList.add(key);
                EventBus.getDefault().post(new RefreshEvent(memberKeyList));
            } else {
                Log.d("TAG", "doInBackground (line 818): Advertiser profile image 다운로드 실패");
            }
        }

        public Bitmap httpDownloadAdvertiserProfileImage(String url, long key, int thumb) {
            ArrayList<BasicNameValuePair> headers = new ArrayList<>();
            headers.add(new BasicNameValuePair("enterkey", String.valueOf(GlobalSharedPreference.getEnterpriseId(GlobalApplication.INSTANCE))));
            headers.add(new BasicNameValuePair("memberkey", String.valueOf(GlobalSharedPreference.getUserKey(GlobalApplication.INSTANCE))));
            headers.add(new BasicNameValuePair("userid", String.valueOf(GlobalSharedPreference.getUserId(GlobalApplication.INSTANCE))));

            List<BasicNameValuePair> values = new ArrayList<>();
            values.add(new BasicNameValuePair("adventiserId", String.valueOf(key)));
            // The thumb value is sent only when it is positive; 0 or a negative value omits the
            // field.
            if(thumb > 0) {
                values.add(new BasicNameValuePair("thumb", String.valueOf(thumb)));
            }

            return new UrlConnectionBuilder(url).setMethod("POST").setHeaders(headers).setValues(values).execute().getBitmap();
        }
    }
}
