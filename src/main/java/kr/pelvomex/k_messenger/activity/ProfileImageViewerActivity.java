/*
 * Shows one member's profile image full screen with zoom, pan and swipe-back. onCreate finishes at
 * once when restored from saved state, when the member key extra is missing or -1, or when no
 * network is available. Otherwise it sets the member name as the title and shows a blocking
 * progress dialog. A worker thread then POSTs the key to the image server's /findImage endpoint
 * and downloads each listed file. Each bitmap goes to mHandler, which runs on the main thread,
 * dismisses the dialog and swaps the displayed image; failures send an empty message, which clears
 * the view.
 */
package kr.pelvomex.k_messenger.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseSwipeBackActionBarChattingActivity;
import kr.pelvomex.k_messenger.activity.swipeback.SwipeBackLayout;
import kr.pelvomex.k_messenger.db.model.ProfileImageData;
import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.DeviceStatusUtil;
import kr.pelvomex.k_messenger.util.UrlConnectionBuilder;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ProfileImageViewerActivity extends BaseSwipeBackActionBarChattingActivity {
    private static final String TAG = "ProfileImageViewerActivity";
    /**
     * Intent keys: the member key is read as a long and the name as a string for the action bar
     * title.
     */
    public static final String EXTRA_MEMBER_KEY_LONG = "member_key";
    public static final String EXTRA_MEMBER_NAME_STRING = "member_name";
    /**
     * -1 stands for no key, and checkExtras rejects it.
     */
    private long mMemberKey = -1;
    private ImageView mIvImage = null;
    private Bitmap mBitmap = null;
    private SwipeBackLayout mSwipeBackLayout;
    private CustomProgressDialog mProgressDialog;

    @Override
    protected void onResumeWithServiceBinded() {
    }


    private static final int VIBRATE_DURATION = 20;

    /**
     * Runs on the main thread. It shows the bitmap the message carries (possibly null), keeps it in
     * mBitmap, recycles the previous one and attaches PhotoViewAttacher for zoom and pan.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            hideProgress();
            Bitmap oldBitmap = mBitmap;
            // An empty message has a null obj, so failures clear the view, and the earlier bitmap,
            // if any, is still recycled.
            mBitmap = (Bitmap) msg.obj;
            mIvImage.setImageBitmap(mBitmap);
            // A new attacher is created for each message, after the bitmap has been set.
            PhotoViewAttacher attacher = new PhotoViewAttacher(mIvImage);
            // The previous bitmap is recycled only after the view has been given the new one.
            if (oldBitmap != null && oldBitmap != mBitmap) {
                oldBitmap.recycle();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes instead of downloading again.
        if(savedInstanceState != null) {
            finish();
            return;
        }
        // Both checks happen before setContentView, so a failure only shows the toast and
        // finishes.
        if(!checkExtras(getIntent()) || !DeviceStatusUtil.isNetworkAvailable()) {
            DialogManager.showSimpleToast(this, getString(R.string.cannot_download_image));
            finish();
            return;
        }
        setContentView(R.layout.activity_profile_image_viewer);

        init();
        findAndDownloadImage();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the viewer; other items go to the base class.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Requires the extra to be present and not equal to -1, then stores it in mMemberKey for the
     * download request.
     */
    private boolean checkExtras(Intent intent) {
        if(intent == null || !intent.hasExtra(EXTRA_MEMBER_KEY_LONG)) {
            Log.e(TAG, "checkExtras() : nullpointerException");
            return false;
        }

        mMemberKey = intent.getLongExtra(EXTRA_MEMBER_KEY_LONG, -1);
        if(mMemberKey == -1) {
            Log.e(TAG, "checkExtras() : invalid memberKey");
            return false;
        }
        return true;
    }

    private void init() {
        mIvImage = (ImageView) findViewById(R.id.iv_activity_profile_image);

        String memberName = getIntent().getStringExtra(EXTRA_MEMBER_NAME_STRING);
        getSupportActionBar().setTitle(memberName);

        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setEdgeTrackingEnabled(11);
        mSwipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
            }

            @Override
            public void onEdgeTouch(int edgeFlag) {
            }

            @Override
            public void onScrollOverThreshold() {
            }
        });

    }

    /**
     * Builds a new dialog unless one is already showing, and then shows it. It cannot be
     * cancelled, so the dialog stays until hideProgress runs.
     */
    protected void showProgress(){
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new CustomProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.prompt_downloading_file));
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing if no dialog has been created yet.
     */
    private void hideProgress(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    /**
     * The request carries a list holding only this activity's member key.
     */
    protected void findAndDownloadImage() {
        final List<Long> keyList = new ArrayList<>();
        keyList.add(mMemberKey);

        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String imageServerUrl = GlobalSharedPreference.getImageServerUrl(ProfileImageViewerActivity.this);
                    JSONObject jsonObject = httpPostFindImage(imageServerUrl, keyList);
                    // A false "result" sends an empty message, which closes the dialog and clears
                    // the image.
                    if (jsonObject.getBoolean("result")) {
                        List<ProfileImageData> dataList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(),
                                new TypeToken<List<ProfileImageData>>() {
                        }.getType());

                        // Entries are downloaded one after another. Each bitmap replaces the one
                        // before it, so with two entries the second stays on screen and the first
                        // is recycled.
                        for (ProfileImageData data : dataList) {
                            String url = data.getHost() + data.getPath() + "/" + data.getFilename();
                            // A failed download passes null, which clears the image.
                            showDownloadedImage(httpGetDownloadImage(url));
                        }
                    } else {
                        mHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    protected void showDownloadedImage(Bitmap memBitmap) {
        try {
            // The handler stores it and recycles the previous bitmap on the main thread.
            mHandler.obtainMessage(0, memBitmap).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends three identity headers from the shared preferences. The body has one field,
     * memberKeys, holding JSON text; for a key list [42] the value is {"memberKeys":[42]}. The
     * response is returned as parsed JSON.
     */
    private JSONObject httpPostFindImage(String url, List<Long> keyList) {
        // header : POST
        List<BasicNameValuePair> header = new ArrayList<>();
        header.add(new BasicNameValuePair("enterkey", String.valueOf(GlobalSharedPreference.getEnterpriseId(this))));
        header.add(new BasicNameValuePair("memberkey", String.valueOf(GlobalSharedPreference.getUserKey(this))));
        header.add(new BasicNameValuePair("userid", String.valueOf(GlobalSharedPreference.getUserId(this))));

        // body
        List<BasicNameValuePair> body = new ArrayList<>();
        JsonObject memberKeyJson = new JsonObject();
        memberKeyJson.add("memberKeys", new Gson().toJsonTree(keyList.toArray()));
        body.add(new BasicNameValuePair("memberKeys", memberKeyJson.toString()));

        return new UrlConnectionBuilder(url + "/findImage")
            .setMethod("POST")
            .setHeaders(header)
            .setValues(body)
            .execute()
            .getJSONObject();
    }

    /**
     * Uses the same identity headers with GET and returns the decoded bitmap, or null if the
     * request throws.
     */
    private Bitmap httpGetDownloadImage(String url) {
        Bitmap retVal = null;
        try {
            // header : GET
            List<BasicNameValuePair> header = new ArrayList<>();
            header.add(new BasicNameValuePair("enterkey", String.valueOf(GlobalSharedPreference.getEnterpriseId(this))));
            header.add(new BasicNameValuePair("memberkey", String.valueOf(GlobalSharedPreference.getUserKey(this))));
            header.add(new BasicNameValuePair("userid", String.valueOf(GlobalSharedPreference.getUserId(this))));

            retVal = new UrlConnectionBuilder(url)
                .setMethod("GET")
                .setHeaders(header)
                .execute()
                .getBitmap();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
}
