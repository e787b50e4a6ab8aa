/*
 * Decodes an image file into a bitmap shrunk toward a requested size, or returns null when the
 * path is empty, the file is missing or either decode fails. Both decode passes share one Options
 * object: the first reads only the dimensions, and the second decodes pixels at the sample size
 * computed from them.
 */
package kr.pelvomex.k_messenger.activity.attach.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

/**
 * 썸네일 이미지 생성 유틸리티 클래스
 */
public class ThumbnailUtils {

    private static final String TAG = "ThumbnailUtils";

    public static Bitmap getThumbnailByPath(String path, int maxWidth, int maxHeight) {
        if (path == null || path.length() <= 0) {
            Log.e(TAG, "getThumbnailByPath() : nullpointerException");
            return null;
        }
        File fImage = new File(path);
        if (!fImage.exists()) {
            Log.e(TAG, "getThumbnailByPath() : file NOT FOUND");
            return null;
        }

        // 먼저 사진은 크기만 가져옴
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fImage.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(TAG, "getThumbnailByPath() : decode failed #1");
            return null;
        }
        int cWidth = options.outWidth;
        int cHeight = options.outHeight;

        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            // The smaller ratio keeps both sides at or above the limits: 4000x3000 with 1000x1000
            // gives min(4,3)=3. A 500x400 image with 800x600 gives 0, which is raised to 1,
            // meaning full size. Non-positive limits skip this step, which also avoids dividing by
            // zero.
            sampleSize = Math.max(1, Math.min(cWidth / maxWidth, cHeight / maxHeight));
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmapInfo = BitmapFactory.decodeFile(fImage.getAbsolutePath(), options);
        if (bitmapInfo == null) {
            Log.e(TAG, "getThumbnailByPath() : decode failed #2");
            return null;
        }

        return bitmapInfo;
    }
}
