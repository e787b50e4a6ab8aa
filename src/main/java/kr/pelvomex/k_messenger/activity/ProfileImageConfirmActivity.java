/*
 * Lets the user check, rotate and crop an image given as the launching intent's data URI, then
 * either uploads the cropped JPEG or returns its local path. onCreate sets a cancelled result
 * first, stores the URI through checkExtras, wires the views and decodes the image on a worker
 * thread. The worker posts the bitmap to mBitmapDisplayHandler, which shows it and tells
 * mProgressHandler to hide the overlay. On confirm, a second worker writes the crop into the cache
 * folder "crop". When the "type" extra is 0 or missing, ImageUploader uploads the file and its
 * result string is returned; any other type returns the file path instead.
 */
package kr.pelvomex.k_messenger.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.util.ImageUploader;
import kr.pelvomex.k_messenger.util.ImageUtils;

public class ProfileImageConfirmActivity extends BaseActionBarChattingActivity implements View.OnClickListener {
    private static final String TAG = "ProfileImageConfirmActivity";
    private Uri mUri = null;

    private CropImageView mIvImage = null;
    private Button mBtnConfirm = null;
    private Button mBtnCancel = null;
    private ImageButton mBtnRotate = null;
    private LinearLayout mLlProgress = null;
    /**
     * Built while the activity is constructed, so it handles messages on the main thread and may
     * touch views. Every rejected message returns before the hide request is sent, so the progress
     * overlay stays visible in those cases.
     */
    private Handler mBitmapDisplayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(mIvImage == null) {
                Log.w(TAG, "mBitmapDisplayHandler : nullpointerException, imageView is NULL");
                return false;
            }
            if(msg == null) {
                Log.w(TAG, "mBitmapDisplayHandler : nullpointerException, message is NULL");
                return false;
            }
            if(msg.obj == null) {
                Log.w(TAG, "mBitmapDisplayHandler : nullpointerException, message.obj is NULL");
                return false;
            }
            if(!(msg.obj instanceof Bitmap)) {
                Log.w(TAG, "mBitmapDisplayHandler : invalidArgumentException, message.obj is non-bitmap instance");
                return false;
            }
            // The image may arrive after the user has already cancelled, and a finishing
            // activity's view is left alone.
            if(isFinishing()) {
                Log.w(TAG, "mBitmapDisplayHandler : isFinishing() == true, do notghing");
                return false;
            }

            Bitmap bitmap = (Bitmap) msg.obj;
            mIvImage.setImageBitmap(bitmap);
            // The overlay is hidden only once the image is in the view.
            mProgressHandler.sendEmptyMessage(8);
            return false;
        }
    });

    /**
     * Lets worker threads change the overlay's visibility through the main thread: what 0 shows it
     * and 8 hides it, matching View.VISIBLE (0) and View.GONE (8); any other value is ignored.
     */
    private Handler mProgressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // The handler can be reached before init() has found the layout.
            if(mLlProgress == null) {
                return false;
            }

            switch (msg.what) {
                case 0: // 프로그레스 on
                    mLlProgress.setVisibility(View.VISIBLE);
                    break;
                case 8: // 프로그레스 off
                    mLlProgress.setVisibility(View.GONE);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and every early finish report a cancel unless a later branch sets
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_profile_image_confirm);
        getSupportActionBar().hide();

        // Without a data URI, mUri stays null and neither init nor loading runs.
        if(!checkExtras(getIntent())) {
            Toast.makeText(this, "IMAGE NOTFOUND", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // init must come first so that the overlay view exists when setResizedImageAsync asks for
        // it to be shown.
        init();
        setResizedImageAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResumeWithServiceBinded() {

    }

    /**
     * Returns false for a null intent or one without data; otherwise stores its data URI in mUri
     * for the loader and the confirm step.
     */
    private boolean checkExtras(Intent intent) {
        if(intent == null || intent.getData() == null) {
            Log.e(TAG, "checkExtras() : invalid param");
            return false;
        }
        mUri = intent.getData();
        return true;
    }

    /**
     * All three buttons share the activity as their click listener, and onClick routes them by
     * view id.
     */
    private void init() {
        mIvImage = (CropImageView) findViewById(R.id.iv_profile_image_confirm);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnConfirm = (Button) findViewById(R.id.btn_ok);
        mBtnRotate = (ImageButton) findViewById(R.id.btn_rotate_image);
        mLlProgress = (LinearLayout) findViewById(R.id.ll_prg_profile_image_confirm);

        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mBtnRotate.setOnClickListener(this);
    }

    /**
     * Runs on the calling thread. It reads only the image size, then has ImageUploader produce
     * resized bytes for the screen size with a 1024*1024 limit, decodes them and sets the bitmap.
     * If the stream cannot be opened, both dimensions stay 0 and are still passed on.
     */
    private void setResizedImage() {
        int originalWidth  =  0;
        int originalHeight =  0;

        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(mUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // In bounds-only mode decodeStream fills outWidth and outHeight without allocating
            // pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "IOException caught while opening stream", e);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException caught while closing stream", e);
                }
        }

        // The screen's pixel size is the target size for the resize.
        DisplayMetrics dms = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dms);
        byte[] resized = ImageUploader.getResizedImageData(originalWidth, originalHeight,
                                            dms.widthPixels, dms.heightPixels, 1024*1024, mUri, this);
        Bitmap resizedBitmap = BitmapFactory.decodeByteArray(resized, 0, resized.length);
        Log.d("TAG", "bitmap resized!! (line ): ");
        mIvImage.setImageBitmap(resizedBitmap);
    }

    /**
     * Shows the overlay, then decodes on a new thread. An exception leaves the bitmap null, which
     * the display handler rejects, so the overlay stays up.
     */
    private void setResizedImageAsync() {

        mProgressHandler.sendEmptyMessage(0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageUtils.getBitmapFromParcelFileUri(ProfileImageConfirmActivity.this, mUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // obtainMessage binds the message to the display handler, and sending it moves the
                // result onto the main thread.
                Message msg = mBitmapDisplayHandler.obtainMessage();
                msg.obj = bitmap;
                mBitmapDisplayHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                onConfirmClicked();
                break;

            case R.id.btn_cancel:
                onCancelClicked();
                break;

            case R.id.btn_rotate_image:
                // Each tap turns the crop view's image by another 90 degrees, so the crop taken on
                // confirm includes the rotation.
                mIvImage.rotateImage(90);
                break;

            default:
                break;
        }
    }

    private void onCancelClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Cropping, file writing and upload run off the main thread; the progress shown here is hidden
     * by the upload callbacks, or when the file cannot be written.
     */
    private void onConfirmClicked() {
        mProgressHandler.sendEmptyMessage(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap croppedImg = mIvImage.getCroppedImage();

                // Output goes to the app cache, and mkdirs also creates any missing parent
                // folders.
                String path = getCacheDir() + "/crop";
                File fpath = new File(path);
                if (!fpath.exists())
                    fpath.mkdirs();

                // The source URI's last path segment becomes the name; for example, a path
                // "/external/images/media/42" gives "42.jpg". Confirming again for the same source
                // reuses that name, and FileOutputStream truncates the existing file.
                String[] splitPath = mUri.getPath().split("/");
                String fileName = splitPath[splitPath.length - 1] + ".jpg";


                File file = new File(path + "/" + fileName);
                try {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // JPEG at quality 100; the finally block closes the stream even when
                        // compress throws.
                        croppedImg.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mProgressHandler.sendEmptyMessage(8);
                    return;
                }

                // A missing "type" extra reads as 0 and selects the upload branch.
                if (getIntent().getIntExtra("type", 0) == 0) {

                    ImageUploader imageUploader = new ImageUploader(ProfileImageConfirmActivity.this, Uri.fromFile(file), fileName);
                    imageUploader.requestUpload(new ImageUploader.CallBack() {
                        @Override
                        public void onSuccess(String uploadResult) {
                            mProgressHandler.sendEmptyMessage(8);
                            // The caller receives the uploader's result string under the "result"
                            // extra.
                            setResult(RESULT_OK, new Intent().putExtra("result", uploadResult));
                            finish();
                            Log.i("Debug", "onImagePicked() : requestUpload() : onSuccess");
                        }

                        @Override
                        public void onFailed(String message) {
                            // On failure the result is cancelled but finish is not called, so the
                            // activity stays open.
                            mProgressHandler.sendEmptyMessage(8);
                            setResult(RESULT_CANCELED);
                            Log.i("Debug", "onImagePicked() : requestUpload() : onFailed : " + message);
                        }
                    });
                } else {
                    // Non-zero types skip the upload and hand back only the path of the written
                    // file.
                    Intent intent = new Intent();
                    intent.putExtra("cropped_image_path", file.getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }).start();
    }
}
