/*
 * Combines two or more images, given as ImageUri entries, into one square ARGB bitmap clipped to a
 * circle, split into two halves, three parts or four quadrants according to how many entries there
 * are. The constructor sorts the entries so that those holding a URI come first. generateImage
 * works on the calling thread; generateImageAsync does the same work on a new thread and reports
 * back to a Callback through a Handler. Each part gets its bytes from getResizedData, which falls
 * back to a bundled drawable's PNG when there is no URI or the file cannot be opened. The bytes
 * are then decoded and fitted to the part's cell size before being drawn.
 */
package kr.pelvomex.k_messenger.util.divideimage;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.util.ImageUploader;

public class ImageMerger {

    public static final int TYPE_CIRCLE = 1;

    private static final String TAG = "ImageMerger";

    /**
     * Each part is shifted this many pixels away from the centre line, so neighbouring parts leave
     * a 6-pixel transparent gap between them (for example 397..403 on an 800-wide image).
     */
    private static final int PART_MARGIN = 3;
    private static final int DEFAULT_TYPE = TYPE_CIRCLE;
    private static final int DEFAULT_IMAGE_RES_ID = R.drawable.img_profile_company_108;

    private Context mContext = null;
    private ArrayList<ImageUri> mImageUris = null;
    /**
     * Set on every generateImageAsync call and read later on the Handler's thread; when it is
     * null, results are dropped.
     */
    private Callback mListener = null;
    private int mType = DEFAULT_TYPE;
    /**
     * The circle mask is centred with radius width/2, so it fills the bitmap exactly only while
     * width and height are equal, as with 800 and 800 here.
     */
    private int mOutImageWidth = 800;
    private int mOutImageHeight = 800;

    public interface Callback {
        void onSuccess(Bitmap bitmap);

        void onFailed(String msg);
    }

    /**
     * The list is kept by reference and sorted in place, so the caller's list is reordered as
     * well.
     */
    public ImageMerger(Context context, ArrayList<ImageUri> uris) {
        mImageUris = uris;
        mContext = context;

        init();
    }

    private void init() {
        sortUrisByImageExistance();
    }

    private void sortUrisByImageExistance() {
        Collections.sort(mImageUris, mImageExistanceComparator);
    }

    /**
     * Orders entries whose getUri() is non-null before those whose getUri() is null.
     * Collections.sort is stable, so entries keep their relative order within each group. With
     * five entries, for example, the four-part layout draws real images first and leaves the
     * URI-less ones for the remaining slots.
     */
    private Comparator<ImageUri> mImageExistanceComparator = new Comparator<ImageUri>() {
        @Override
        public int compare(ImageUri imageUri, ImageUri t1) {
            boolean imageUri_hasImage = false;
            boolean t1_hasImage = false;

            if (imageUri.getUri() == null) {
                imageUri_hasImage = true;
            }

            if (t1.getUri() == null) {
                t1_hasImage = true;
            }

            if (imageUri_hasImage == true && t1_hasImage == false) {
                return 1; // 1st parameter is null, move to right
            } else if (imageUri_hasImage == false && t1_hasImage == true) {
                return -1; // 1st parameter is not null, move to left
            } else {
                return 0; // both null or both not null, compare each others as equal.
            }
        }
    };

    /**
     * Stores the listener and type, then runs the merge on a new thread. The outcome is posted to
     * mHandler, so the Callback runs on the Looper thread that constructed this object, not on the
     * worker thread.
     */
    public void generateImageAsync(int type, Callback listener) {
        mListener = listener;
        mType = type;

        new Thread(new Runnable() {

            @Override
            public void run() {
                int imageCount = mImageUris.size();

                Bitmap resultImage = null;

                // A single entry or an empty list fails with an explanatory message. A null bitmap
                // fails without one, and the handler then reports "INTERNAL ERROR".
                if (imageCount <= 1) {
                    String msg = "File list should be more than 1";
                    Message failMsg = mHandler.obtainMessage(HANDLER_MSG_FAILED);
                    failMsg.obj = msg;
                    mHandler.sendMessage(failMsg);
                } else if (imageCount <= 2) { // 2 image files
                    resultImage = getBitmapFromUris2Division(mImageUris);
                    if (resultImage == null) {
                        mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_FAILED));
                    } else {
                        Message successMsg = mHandler.obtainMessage(HANDLER_MSG_SUCCESS);
                        successMsg.obj = resultImage;
                        mHandler.sendMessage(successMsg);
                    }
                } else if (imageCount <= 3) { // 3 image files
                    resultImage = getBitmapFromUris3Division(mImageUris);
                    if (resultImage == null) {
                        mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_FAILED));
                    } else {
                        Message successMsg = mHandler.obtainMessage(HANDLER_MSG_SUCCESS);
                        successMsg.obj = resultImage;
                        mHandler.sendMessage(successMsg);
                    }
                } else { // 4 or more image files
                    resultImage = getBitmapFromUris4Division(mImageUris);
                    if (resultImage == null) {
                        mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_FAILED));
                    } else {
                        Message successMsg = mHandler.obtainMessage(HANDLER_MSG_SUCCESS);
                        successMsg.obj = resultImage;
                        mHandler.sendMessage(successMsg);
                    }
                }
            }
        }).start();
    }

    /**
     * Blocking variant of the same size dispatch; it returns null for fewer than two entries
     * instead of reporting an error.
     */
    public Bitmap generateImage(int type) {
        mType = type;

        int imageCount = mImageUris.size();

        Bitmap resultImage = null;

        if (imageCount <= 1) {
            String msg = "File list should be more than 1";
            Log.e(TAG, msg);
            return null;
        } else if (imageCount <= 2) { // 2 image files
            resultImage = getBitmapFromUris2Division(mImageUris);
            return resultImage;
        } else if (imageCount <= 3) { // 3 image files
            resultImage = getBitmapFromUris3Division(mImageUris);
        } else { // 4 or more image files
            resultImage = getBitmapFromUris4Division(mImageUris);
        }

        return resultImage;
    }

    /**
     * Requires exactly two entries. Each image becomes a half-width, full-height cell (400x800 at
     * the default size), drawn left and right inside the circle.
     */
    private Bitmap getBitmapFromUris2Division(ArrayList<ImageUri> uris) {
        if (uris == null || uris.size() != 2) {
            throw new IllegalArgumentException("INVALID SIZE");
        }

        mContext.getContentResolver();

        byte[] resizedImageData = getResizedData(uris.get(0));
        // Decodes the prepared bytes, and ThumbnailUtils scales and centre-crops the result to the
        // exact cell size. The decoded bitmap is then recycled.
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap1 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth / 2, mOutImageHeight);
        decodedBitmap.recycle();

        resizedImageData = getResizedData(uris.get(1));
        decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth / 2, mOutImageHeight);
        decodedBitmap.recycle();

        Bitmap resultBitmap = Bitmap.createBitmap(mOutImageWidth, mOutImageHeight,
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(resultBitmap);
        // Paints an opaque white disc of radius width/2 at the centre; everything outside the disc
        // stays transparent.
        canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2,
                resultBitmap.getWidth() / 2, paint);

        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        // SRC_IN keeps the drawn image only where the destination is already opaque, so every
        // later draw is clipped to the disc.
        paint.setXfermode(new PorterDuffXfermode(mode));
        // The left half spans x = -3..397 and the right half spans x = 403..803 at the default
        // size.
        canvas.drawBitmap(bitmap1, -PART_MARGIN, 0, paint);
        canvas.drawBitmap(bitmap2, mOutImageWidth / 2 + PART_MARGIN, 0, paint);

        bitmap1.recycle();
        bitmap2.recycle();

        return resultBitmap;
    }

    /**
     * Requires exactly three entries: the first fills a full-width top band, and the other two
     * share the bottom band as quarter cells.
     */
    private Bitmap getBitmapFromUris3Division(ArrayList<ImageUri> uris) {
        if (uris == null || uris.size() != 3) {
            throw new IllegalArgumentException("INVALID SIZE");
        }

        mContext.getContentResolver();

        byte[] resizedImageData = getResizedData(uris.get(0));
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap1 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth, mOutImageHeight / 2);
        decodedBitmap.recycle();

        resizedImageData = getResizedData(uris.get(1));
        decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth / 2, mOutImageHeight / 2);
        decodedBitmap.recycle();

        resizedImageData = getResizedData(uris.get(2));
        decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap3 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth / 2, mOutImageHeight / 2);
        decodedBitmap.recycle();

        Bitmap resultBitmap = Bitmap.createBitmap(mOutImageWidth, mOutImageHeight,
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, resultBitmap.getWidth() / 2,
                paint);

        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        paint.setXfermode(new PorterDuffXfermode(mode));
        // The top band covers y = -3..397. The bottom cells start at y = 403 and sit at x = -3 and
        // x = 403, matching the margins used in the other layouts.
        canvas.drawBitmap(bitmap1, 0, -PART_MARGIN, paint);
        canvas.drawBitmap(bitmap2, -PART_MARGIN, (mOutImageHeight / 2 + PART_MARGIN), paint);
        canvas.drawBitmap(bitmap3, (mOutImageWidth / 2 + PART_MARGIN), (mOutImageHeight / 2 + PART_MARGIN), paint);

        bitmap1.recycle();
        bitmap2.recycle();
        bitmap3.recycle();

        return resultBitmap;
    }

    /**
     * Four quadrant cells of half width and half height; only the first four sorted entries are
     * drawn.
     */
    private Bitmap getBitmapFromUris4Division(ArrayList<ImageUri> uris) {
        if (uris == null || uris.size() < 3) {
            throw new IllegalArgumentException("INVALID SIZE");
        }

        byte[] resizedImageData = getResizedData(uris.get(0));
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap1 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth / 2, mOutImageHeight / 2);
        decodedBitmap.recycle();

        resizedImageData = getResizedData(uris.get(1));
        decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth / 2, mOutImageHeight / 2);
        decodedBitmap.recycle();

        resizedImageData = getResizedData(uris.get(2));
        decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap3 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth / 2, mOutImageHeight / 2);
        decodedBitmap.recycle();

        resizedImageData = getResizedData(uris.get(3));
        decodedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
        Bitmap bitmap4 = ThumbnailUtils.extractThumbnail(decodedBitmap, mOutImageWidth / 2, mOutImageHeight / 2);
        decodedBitmap.recycle();

        Bitmap resultBitmap = Bitmap.createBitmap(mOutImageWidth, mOutImageHeight,
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, resultBitmap.getWidth() / 2,
                paint);

        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        paint.setXfermode(new PorterDuffXfermode(mode));
        // Each quadrant is pushed PART_MARGIN away from both centre lines, giving a transparent
        // cross 6 pixels wide.
        canvas.drawBitmap(bitmap1, -PART_MARGIN, -PART_MARGIN, paint);
        canvas.drawBitmap(bitmap2, mOutImageWidth / 2 + PART_MARGIN, -PART_MARGIN, paint);
        canvas.drawBitmap(bitmap3, -PART_MARGIN, mOutImageHeight / 2 + PART_MARGIN, paint);
        canvas.drawBitmap(bitmap4, mOutImageWidth / 2 + PART_MARGIN, mOutImageHeight / 2 + PART_MARGIN, paint);

        bitmap1.recycle();
        bitmap2.recycle();
        bitmap3.recycle();
        bitmap4.recycle();

        return resultBitmap;
    }

    /**
     * Callback 리스너를 처리하기 위한 핸들러 구현 부분
     */
    private static final int HANDLER_MSG_SUCCESS = -1;
    /**
     * Message codes posted from the worker thread. For a failure, message.obj may carry a String
     * explaining it.
     */
    private static final int HANDLER_MSG_FAILED = 0;

    /**
     * Created with the no-Looper constructor, so it binds to the Looper of the thread that
     * constructs the ImageMerger; that thread must have one.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
            case HANDLER_MSG_SUCCESS:
                Bitmap image = (Bitmap) message.obj;
                handleSuccess(image);
                break;
            case HANDLER_MSG_FAILED:
                String errMsg = "INTERNAL ERROR";
                // A failure posted without a String payload, as when the merge returned null,
                // falls back to the generic text.
                if (message.obj instanceof String) {
                    errMsg = (String) message.obj;
                }

                handleFailed(errMsg);
                break;
            default:
                break;
            }

            // Returning false lets the Handler's own handleMessage run afterwards as well.
            return false;
        }
    });

    private void handleFailed(String msg) {
        if (mListener != null) {
            mListener.onFailed(msg);
        }
    }

    private void handleSuccess(Bitmap bitmap) {
        if (mListener != null) {
            mListener.onSuccess(bitmap);
        }
    }

    /**
     * Bitmap 이미지를 짧은 축을 기준으로 가로 세로가 동일한 정사각형 형태의 이미지로 crop 해주는 함수임.
     */
    private Bitmap cropImageByShortAxis(Bitmap origin) {
        // Crops a centred square whose side is the shorter dimension. For example, 1000x500 gives
        // x = 500 - 250 = 250, taking a 500x500 square from x 250..750.
        Bitmap resultBitmap = null;

        if (origin.getWidth() >= origin.getHeight()
        /* horizontal image */) {
            resultBitmap = Bitmap.createBitmap(origin, origin.getWidth() / 2 - origin.getHeight() / 2, 0,
                    origin.getHeight(), origin.getHeight());
        } else /* vertical image */ {
            resultBitmap = Bitmap.createBitmap(origin, 0, origin.getHeight() / 2 - origin.getWidth() / 2,
                    origin.getWidth(), origin.getWidth());
        }

        return resultBitmap;
    }

    /**
     * Scales the source by the larger of the two ratios so it covers the target, then centres it,
     * letting the overflow fall outside. Example: 1000x500 into 400x400 gives xScale 0.4, yScale
     * 0.8, scale 0.8, so the scaled size is 800x400, left = -200 and top = 0.
     */
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        // A null source rect draws the whole bitmap into targetRect, and a null paint uses default
        // drawing.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    @SuppressWarnings("deprecation")
    private Bitmap getDefaultImageBitmap() {

        // Without a Context the resources cannot be reached, so this returns null after logging.
        if (mContext == null) {
            Log.e(TAG, "getDefaultImageBitmap() : nullpointerException");
            return null;
        }

        BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(
                R.drawable.img_profile_company_108);

        return drawable.getBitmap();
    }

    @SuppressWarnings("deprecation")
    private byte[] getResizedData(ImageUri imageUri) {
        // The bundled drawable is compressed to PNG first so that every fallback path can return
        // these bytes. They are returned for a null ImageUri, a null URI or a file that cannot be
        // opened.
        BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(
                R.drawable.img_profile_company_108);
        Bitmap bitmap = drawable.getBitmap();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();

        if (imageUri == null) {
            Log.e(TAG, "getResizedData() : nullpointerException");
            return byteArray;
        }

        Uri uri = imageUri.getUri();

        if (uri == null) {
            return byteArray;
        }

        ContentResolver cr = mContext.getContentResolver();
        InputStream in = null;
        int orgWidth, orgHeight;
        try {
            Log.i("Debug", "getResizedData() : uri : " + imageUri.getUri());

            in = cr.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight without
            // allocating pixels, so the stream is read just to learn the original size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            orgHeight = options.outHeight;
            orgWidth = options.outWidth;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return byteArray;
        } finally {
            // The stream is closed on both the success path and the early return; a failure to
            // close is only printed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Delegates the actual decode and downscale to ImageUploader. It passes the original
        // dimensions, mOutImageWidth for both target arguments, the fixed value 1048576 and the
        // URI, which that method reopens itself.
        return ImageUploader.getResizedImageData(orgWidth, orgHeight, mOutImageWidth, mOutImageWidth,
                1048576, uri, mContext);
    }
}
