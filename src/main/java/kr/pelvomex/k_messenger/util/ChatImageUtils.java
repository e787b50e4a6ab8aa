/*
 * Bitmap size helpers: a full decode scaled to an exact size, a header-only read of the stored
 * dimensions, and a thumbnail size. The thumbnail size fits the longer displayed side to a limit
 * and keeps the aspect ratio, taking EXIF rotation into account.
 */
package kr.pelvomex.k_messenger.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ChatImageUtils {

    public static Bitmap resizeImage(String filePath, ImageSize targetSize) {
        Bitmap source = BitmapFactory.decodeFile(filePath);
        // The target width and height are used as given, so the aspect ratio can change, and
        // filter false means no smoothing when scaling.
        return Bitmap.createScaledBitmap(source, targetSize.getWidth(), targetSize.getHeight(), false);
    }

    public static ImageSize getImageSize(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    public static ImageSize getThumbnailSize(String filePath, int thumbnailLimit) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        ExifInterface exif = null;
        try {
            // If EXIF cannot be read, the error is printed and the stored, unrotated dimensions
            // are used.
            exif = new ExifInterface(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (exif != null) {
            // -1 is the default when the tag is absent, and the check below then skips the swap.
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation > 0) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_ROTATE_270:

                        // A 90 or 270 degree rotation swaps the sides, e.g. a 4000x3000 image
                        // stored with a rotate-90 tag is treated as 3000x4000.
                        int tmp = options.outHeight;
                        options.outHeight = options.outWidth;
                        options.outWidth = tmp;
                        break;
                }
            }

        }
        // In portrait the height is pinned to the limit: 3000x4000 with limit 400 gives a height
        // of 400 and a width of 400*3000/4000 = 300. Square and landscape images pin the width
        // instead.
        if (options.outHeight > options.outWidth) {
            long resizeHeight = thumbnailLimit;
            // long arithmetic keeps limit*side from overflowing int, and the integer division
            // truncates, e.g. 400*1000/3000 = 133.
            long resizeWidth = resizeHeight * options.outWidth / options.outHeight;
            return new ImageSize((int) Math.round(resizeWidth), (int) resizeHeight);
        } else {
            long resizeWidth = thumbnailLimit;
            long resizeHeight = resizeWidth * options.outHeight / options.outWidth;
            return new ImageSize((int) resizeWidth, (int) Math.round(resizeHeight));
        }
    }

}
