/*
 * Shows a link preview for one URL inside a given layout: a thumbnail and a title. Before the work
 * starts, the layout gets a placeholder image and an empty title. In the background, the task
 * first looks for a saved history row for the URL through the content provider, and only when none
 * is found does it download and extract the page. Back on the UI thread, the title and image URL
 * are picked with several fallbacks, relative image paths are resolved against the page URL, the
 * image is loaded, and a history row is written if none exists yet. The layout is held weakly, so
 * when it has been collected the UI steps return early.
 */
package kr.pelvomex.k_messenger.util.fetchwebsite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;

/**
 *    website 정보를 가져오기위한 AsyncTask
 *
 */
public class WebsiteFetchAsyncTask extends AsyncTask<Long, Void, JResult> {

    /**
     * Lookups and inserts key history rows on the exact SQL-escaped URL, so both
     * sides must escape the same way or cached entries are never found.
     */
    private static final String TAG = "WebsiteFetchAsyncTask";

    private Context mContext;
    /**
     * Weak so that the task does not keep the layout alive; both UI callbacks re-read it and stop
     * when it is gone.
     */
    private final WeakReference<RelativeLayout> mViewReference;

    private long mChatId;
    private String mUrl;

    public WebsiteFetchAsyncTask(Context context, RelativeLayout view, long chatId, String url) {
        mContext = context;
        mViewReference = new WeakReference<RelativeLayout>(view);

        mChatId = chatId;
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        RelativeLayout view = mViewReference.get();

        if (view == null || mContext == null) {
            Log.e(TAG, "onPreExecute() : nullpointerException#1");
            return;
        }

        final ImageView ivThumbnail = (ImageView) view.findViewById(R.id.iv_website_summary);
        final TextView tvWebsiteTitle = (TextView) view.findViewById(R.id.tv_website_summary);

        // Placeholder while loading; the same drawable is reused when the fetch fails or no usable
        // image URL is found.
        ivThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_expirex2));
        tvWebsiteTitle.setText("");
    }

    /**
     * The Long parameters are not read; the URL comes from the constructor. Returns the cached
     * result when the history table has a row, else the fetched one, or null when the fetch throws
     * or runs out of memory.
     */
    @Override
    protected JResult doInBackground(Long... params) {
        if (mUrl == null) {
            return null;
        }

        JResult result;

        result = getHistoryFromDatabase(mContext, mUrl);
        if (null != result) {
            Log.v(TAG, "found history in database, url : " + mUrl);
            return result;
        }

        HtmlFetcher fetcher = new HtmlFetcher();
        try {
            result = fetcher.fetchAndExtract(mUrl, 5000, true);
            if (null != result) {
                FetchHistory.insertHistory(mUrl, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            System.gc();
        }

        return result;
    }

    @Override
    protected void onPostExecute(JResult result) {
        super.onPostExecute(result);

        RelativeLayout view = mViewReference.get();

        if (view == null) {
            Log.e(TAG, "onPostExecute() : nullpointerException#1");
            return;
        }

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.iv_website_summary);
        TextView tvWebsiteTitle = (TextView) view.findViewById(R.id.tv_website_summary);

        // With no result, the placeholder stays and the raw URL is shown as the title.
        if (null == result) {
            ivThumbnail.setImageDrawable(ivThumbnail.getContext().getResources().getDrawable(R.drawable.img_expirex2));
            tvWebsiteTitle.setText(mUrl);
            return;
        }

        String title = extractTextFromResult(result);
        // extractTextFromResult can still return null or empty when every source, including the
        // original URL, is empty, so the task's own URL is the last fallback.
        if (null == title || title.isEmpty()) {
            title = mUrl;
        }

        String imageUrl = extractImageUrlFromResult(result);

        tvWebsiteTitle.setText(title);

        Log.v(TAG, "onPostExecute() : imageUrl : " + imageUrl + "  |  title : " + title + "  |  srcUrl : " + mUrl);

        if (null == imageUrl || imageUrl.isEmpty()) {
            ivThumbnail.setImageDrawable(ivThumbnail.getContext().getResources().getDrawable(R.drawable.img_expirex2));
        } else {
            ImageLoader.getInstance().displayImage(imageUrl, ivThumbnail);
        }

        // The stored title has already fallen back to the URL. A result read from history also
        // reaches here, but it finds its row and is not written again.
        if (!isHistoryExist(mContext, mUrl)) {
            this.insertHistory(mContext, mUrl, title, imageUrl);
        }
    }

    /**
     * Takes the first non-empty value of title, body text, first entry of the text list, and
     * original URL; returns null or empty when all of them are.
     */
    private String extractTextFromResult(JResult result) {
        String text = result.getTitle();

        if (text == null || text.isEmpty()) {
            text = result.getText();
        }

        if (text == null || text.isEmpty()) {
            List<String> textList = result.getTextList();

            if (textList != null && !textList.isEmpty()) {
                text = textList.get(0);
            }
        }

        if (text == null || text.isEmpty()) {
            text = result.getOriginalUrl();
        }

        return text;
    }

    /**
     * Chooses the page image first. Otherwise it uses the favicon, unless that URL contains
     * ".ico". Otherwise it takes the first image on the page, combined by SHelper with the
     * original URL's domain.
     */
    private String extractImageUrlFromResult(JResult result) {

        if (null == result) {
            Log.e(TAG, "extractImageUrlFromResult() : result is null");
            return null;
        }

        String imageUrl = result.getImageUrl();

        if (null == imageUrl || imageUrl.isEmpty()) {
            imageUrl = result.getFaviconUrl();
            // ico file은 지원하지 않음으로 ico file extension검사
            if (imageUrl != null && imageUrl.contains(".ico")) {
                Log.w(TAG, "ICO file not supported : " + imageUrl);
                imageUrl = null;
            }
        }

        // Runs when imageUrl is null or empty, so an empty favicon URL still uses the
        // first-page-image fallback.
        if ((null == imageUrl || imageUrl.isEmpty()) && null != result.getImages() && !result.getImages().isEmpty()) {
            ImageResult img = result.getImages().get(0);
            imageUrl = SHelper.useDomainOfFirstArg4Second(result.getOriginalUrl(), img.src);
        }

        // Only values starting with "../" or "./" are rewritten; any other value is returned as it
        // is.
        if (imageUrl != null) {
            // process relative path
            if (imageUrl.startsWith("../")) {
                String originUrl = result.getOriginalUrl();

                int endIndex = originUrl.lastIndexOf("/");

                if (endIndex > 0 && (endIndex + 1) < originUrl.length()) {
                    originUrl = originUrl.substring(0, endIndex + 1);
                }

                imageUrl = originUrl + imageUrl;
            } else if (imageUrl.startsWith("./")) {
                String originUrl = result.getOriginalUrl();

                int endIndex = originUrl.lastIndexOf("/");

                // Drops the leading "./" and joins the rest to the directory of the original URL,
                // or to the bare host with one slash between.
                if (endIndex > originUrl.indexOf("//") + 1) {
                    originUrl = originUrl.substring(0, endIndex + 1);
                } else if ((endIndex + 1) != originUrl.length()) {
                    originUrl = originUrl + "/";
                }

                imageUrl = originUrl + imageUrl.substring(2);
            }
        }

        return imageUrl;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Log.e(TAG, "                        onCancelled()");

    }

    @Override
    protected void onCancelled(JResult result) {
        super.onCancelled(result);

        Log.e(TAG, "                        onCancelled() : result : " + result);

    }

    /**
     * True only when the query returns a cursor with at least one row. A null context, a null or
     * empty URL, or a failed query all give false, which lets the caller insert.
     */
    private boolean isHistoryExist(Context context, String url) {
        if (null == context || url == null || url.isEmpty()) {
            Log.e(TAG, "isHistoryExist() : nullpointerException");
            return false;
        }

        ContentResolver res = context.getContentResolver();
        Cursor cursor = null;
        String[] selectionArgs = new String[1];
        selectionArgs[0] = DatabaseUtils.sqlEscapeString(url);

        try {
            cursor = res.query(CoolChatProvider.WebsiteFetchHistoryTable.CONTENT_URI, null,
                             "url = ?", selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Validate the cursor
        if (cursor == null) {
            return false;
        }

        boolean exists = cursor.moveToFirst() && cursor.getCount() > 0;
        cursor.close();

        return exists;
    }

    /**
     * Static and package-visible, so it is usable without a task instance. Refuses only when both
     * title and image URL are null; a single null is stored as an empty string. Returns the
     * provider's URI for the new row, or null when refused.
     */
    static Uri insertHistory(Context context, String url, String title,
            String imageUrl) {

        if (null == context || url == null || (title == null && imageUrl == null)) {
            Log.e(TAG, "insertHistory() : nullpointerException");
            return null;
        }

        ContentResolver res = context.getContentResolver();

        ContentValues cv = new ContentValues();
        String sqlEscapeString = DatabaseUtils.sqlEscapeString(url);
        cv.put("url", sqlEscapeString);
        cv.put("title", (title == null) ? "" : title);
        cv.put("image_url", (imageUrl == null) ? "" : imageUrl);
        Uri uri = res.insert(CoolChatProvider.WebsiteFetchHistoryTable.CONTENT_URI, cv);

        Log.v(TAG, "insertHistory() : " + uri + "  |  URL : " + sqlEscapeString);

        return uri;
    }

    /**
     * Builds a partial JResult from the first matching row, carrying only the original URL, title
     * and image URL. Empty strings stored for missing values later pass through the same fallbacks
     * as nulls. Returns null when nothing matches or the query fails.
     */
    private JResult getHistoryFromDatabase(Context context, String url) {
        if (null == context || url == null) {
            Log.e(TAG, "getHistoryFromDatabase() : nullpointerException");
            return null;
        }

        ContentResolver res = context.getContentResolver();
        Cursor cursor = null;
        JResult result = null;
        String[] selectionArgs = new String[1];
        selectionArgs[0] = DatabaseUtils.sqlEscapeString(url);

        try {
            cursor = res.query(CoolChatProvider.WebsiteFetchHistoryTable.CONTENT_URI, null, "url = ?", selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                String image_url = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));

                result = new JResult();
                result.setOriginalUrl(url);
                result.setImageUrl(image_url);
                result.setTitle(title);
            }

            cursor.close();
        }

        return result;
    }

}
