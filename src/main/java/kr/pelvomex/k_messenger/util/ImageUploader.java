/*
 * Shrinks a picture chosen by URI into JPEG bytes of at most 1 MiB and posts it to the image
 * server, reporting the outcome through a CallBack. The constructor reads only the image's pixel
 * dimensions. requestUpload then picks size limits from the screen and hands them, with those
 * dimensions, to the static getResizedImageData. It passes the bytes to doUpload, which sends them
 * with MultipartUtil and parses the JSON reply. handleSuccess and handleFailed forward to the
 * listener stored by requestUpload, so results arrive during that call on its calling thread.
 */
package kr.pelvomex.k_messenger.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

import org.json.JSONObject;

public class ImageUploader {
    public static final String TAG = "ImageUploader";

    private Context mContext = null;
    private Uri mUri = null;
    private String fileName = null;
    private ImageUploader.CallBack mListener = null;
    /**
     * Both retry loops start their counter at 1 and stop when it reaches this value, so each makes
     * at most three passes.
     */
    private static final int NUMBER_OF_RESIZE_ATTEMPTS = 4;

    /**
     * Starting JPEG quality; lowered in proportion to the overshoot when the first compression is
     * too large.
     */
    private static final int IMAGE_COMPRESSION_QUALITY = 95;
    /**
     * Floor for the lowered quality, so one retry never compresses below 50.
     */
    private static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;
    /**
     * Filled by decodeBoundsInfo; both stay 0 if the stream can't be opened.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    public static class UploadResult {

    }

    public interface CallBack {
        void onSuccess(String imageUrl);

        void onFailed(String msg);
    }

    /**
     * Opens the URI right away to read its bounds, so context must be non-null and able to resolve
     * photoUri; fileNme is used only as the multipart file name.
     */
    public ImageUploader(Context context, Uri photoUri, String fileNme) {
        this.mContext = context;
        this.mUri = photoUri;
        this.fileName = fileNme;

        init();
    }

    private void init() {
        decodeBoundsInfo();
    }

    /**
     * Reads the image dimensions without decoding the pixels.
     */
    private void decodeBoundsInfo() {
        InputStream input = null;
        try {
            input = mContext.getContentResolver().openInputStream(mUri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream allocates no pixels and returns null, but
            // fills outWidth and outHeight.
            onlyBoundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);

            mWidth = onlyBoundsOptions.outWidth;
            mHeight = onlyBoundsOptions.outHeight;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "IOException caught while opening stream", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException caught while closing stream", e);
                }
            }
        }
    }

    /**
     * Stores the callback before any work so every later handleSuccess or handleFailed can reach
     * it; a null callback is rejected at once.
     */
    public void requestUpload(ImageUploader.CallBack callBack) {
        if (callBack == null) {
            throw new NullPointerException("Callback shold be NOT NULL");
        }

        mListener = callBack;

        Display display = null;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        int screen_width = 0;
        int screen_height = 0;

        // Outside an Activity there is no window to measure, so a 1024x1024 box is used instead.
        if (mContext != null && mContext instanceof Activity) {
            display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            display.getMetrics(displaymetrics);
            screen_width  = displaymetrics.widthPixels;
            screen_height = displaymetrics.heightPixels;
        } else {
            screen_width = 1024;
            screen_height = 1024;
        }

        byte[] sendData;

        // The byte limit is 1024 * 1024 = 1,048,576; the result is null when the image can't be
        // brought under the limits.
        sendData = getResizedImageData(mWidth, mHeight, screen_width, screen_height, 1024 * 1024, mUri, mContext);
        // Exceptions from the request or from reading the JSON reply end up here and reach the
        // callback as "Internal Error".
        try {
            doUpload(sendData);
        } catch (Exception e) {
            e.printStackTrace();
            handleFailed("Internal Error");
        }
    }

    private void doUpload(byte[] src) throws Exception {
        String postUrl = GlobalSharedPreference.getImageServerUrl(GlobalApplication.INSTANCE) + "/uploadImage";
        // Three key=value pairs joined by '&'; MultipartUtil splits them back apart on '&' and
        // '='.
        String postData = "enterkey=" + GlobalSharedPreference.getEnterpriseId(mContext)
                        + "&memberkey=" + GlobalSharedPreference.getUserKey(mContext)
                        + "&userid="    + GlobalSharedPreference.getUserId(mContext);

        String response = MultipartUtil.multipartRequest(postUrl, postData, "fileUpload", fileName, src);

        JSONObject json = new JSONObject(response);

        // getBoolean throws if "result" is missing, which lands in requestUpload's catch; on true,
        // the JSON text of the whole "data" object is what onSuccess receives.
        if (json.getBoolean("result")) {
            handleSuccess(json.getJSONObject("data").toString());
        } else {
            handleFailed("ImageUpload failed");
        }
    }

    private void handleSuccess(String imageUrl) {
        if (mListener != null) {
            mListener.onSuccess(imageUrl);
        }
    }

    private void handleFailed(String msg) {
        if (mListener != null) {
            mListener.onFailed(msg);
        }
    }

    /**
     * Returns JPEG data of the image, scaled down to fit within wlimit and hlimit
     * and compressed to at most size_limit bytes, or null if that fails.
     * The result may not be in the exact size requested; it is a best effort.
     */
    public static byte[] getResizedImageData(int width, int height, int wlimit,
                                             int hlimit, int size_limit, Uri uri, Context context) {
        byte[] resizedBytes = null;
        float initialScaleFactor = (float) 1.0;

        // Shrinks by 0.75 until both sides fit, e.g. 2000x1500 in 1024x1024: 1.0, 0.75 (1500 too
        // tall), 0.5625 (1125), then 0.421875 gives 843x632 and stops.
        while (width * initialScaleFactor > wlimit || height * initialScaleFactor > hlimit) {
            initialScaleFactor *= 0.75;
        }

        Log.v(TAG, "getResizedBitmap: wlimit=" + wlimit + ", hlimit=" + hlimit + ", sizeLimit=" + size_limit +
                ", width=" + width + ", height=" + height + ", initialScaleFactor=" + initialScaleFactor + ", uri=" + uri);

        // Get the Bitmap to upload
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;
            int sampleAttempts = 1;
            // Decodes with inSampleSize 1, 2, then 4, retrying only after an OutOfMemoryError; the
            // counter goes 1 to 4, so there are three attempts at most.
            do {
                InputStream input = null;
                try {
                    input = context.getContentResolver().openInputStream(uri);
                    options.inSampleSize = sampleSize;
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                    // A null result without an error means the data can't be decoded at all, so a
                    // larger sample wouldn't help.
                    if (bitmap == null) {
                        return null;
                    }
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "getResizedBitmap: img too large to decode (OutOfMemoryError), may try with larger sampleSize. Curr sampleSize=" + sampleSize);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                if (bitmap != null) {
                    break;
                }

                sampleSize *= 2;
                sampleAttempts++;
            } while (null == bitmap && sampleAttempts < NUMBER_OF_RESIZE_ATTEMPTS);

            if (null == bitmap) {
                if (sampleAttempts >= NUMBER_OF_RESIZE_ATTEMPTS) {
                    Log.v(TAG, "getResizedImageData: gave up after too many attempts to resize");
                }
                return null;
            }

            ByteArrayOutputStream stream = null;
            boolean tooBig = false;
            float currentScaleFactor = initialScaleFactor;
            int attempt = 1;
            int quality = IMAGE_COMPRESSION_QUALITY;
            // Each pass optionally rescales, compresses, and retries at a smaller factor while the
            // JPEG still exceeds size_limit.
            do {
                tooBig = false;
                try {
                    // Scale down first when the image or the last result exceeds the limits
                    if (options.outWidth > wlimit || options.outHeight > hlimit
                            || null != stream && stream.size() > size_limit) {
                        // The target size comes from the original dimensions times the current
                        // factor, not from the sampled bitmap, so inSampleSize doesn't compound
                        // with the factor.
                        int w = (int) (width * currentScaleFactor);
                        int h = (int) (height * currentScaleFactor);
                        Log.v(TAG, "getResizedImageData: retry scaling using Bitmap.createScaledBitmap: w="
                                + w + ", h=" + h);

                        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                        if (null == bitmap) {
                            Log.v(TAG, "Bitmap.createScaledBitmap returned NULL!");

                            return null;
                        }
                    }

                    stream = new ByteArrayOutputStream();

                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    int jpgSize = stream.size();
                    if (jpgSize > size_limit) {
                        // Scales quality by the overshoot ratio, e.g. 95 * 1,048,576 / 1,200,000 =
                        // 83; a 2,000,000-byte result gives 49, raised to the floor of 50.
                        quality = quality * size_limit / jpgSize;
                        if (quality < MINIMUM_IMAGE_COMPRESSION_QUALITY) {
                            quality = MINIMUM_IMAGE_COMPRESSION_QUALITY;
                        }

                        Log.v(TAG, "getResizedImageData: compress(2) w/ quality=" + quality);

                        stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    }
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "getResizedImageData - image too big (OutOfMemoryError), will try  with smaller scale factor, cur scale factor: " + currentScaleFactor);
                }

                Log.v(TAG, "attempt=" + attempt + " size=" + (null == stream ? 0 : stream.size())
                        + " width=" + (width * currentScaleFactor) + " height=" + (height * currentScaleFactor)
                        + " scaleFactor=" + currentScaleFactor + " quality=" + quality);

                // The factor drops by 0.75 every pass, but it only takes effect if the next pass
                // rescales.
                currentScaleFactor *= 0.75;
                attempt++;
                // A pass whose compression hit OutOfMemoryError before producing a stream also
                // counts as too big.
                tooBig = null == stream || stream.size() > size_limit;
            } while ((tooBig) && attempt < NUMBER_OF_RESIZE_ATTEMPTS);

            // Frees the pixels of the last bitmap in use before the bytes are returned.
            bitmap.recycle();

            if (tooBig) {
                Log.v(TAG, "getResizedImageData returning NULL because the result is too big: "
                        + " requested max: " + size_limit + " actual: " + (null == stream ? 0 : stream.size()));
            }
            resizedBytes = tooBig ? null : stream.toByteArray();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return resizedBytes;
    }
}
