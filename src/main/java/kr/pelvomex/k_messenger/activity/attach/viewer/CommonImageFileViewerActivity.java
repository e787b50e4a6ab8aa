/*
 * Displays the image named by the Intent.EXTRA_STREAM uri in a ViewPager, with bottom buttons for
 * sharing it and for showing its format, size, resolution and date. onCreate runs setup in a fixed
 * order: extras first, since later steps read mFileUri and mIsSwipeEnable; then the layout, which
 * must exist before views are looked up; then the swipe hint; and finally loading. Loading
 * resolves the uri to a file path on a worker thread and posts the outcome to
 * mHandlerLoadImageInfos. That handler dismisses the progress dialog and either gives the pager a
 * one-page adapter or shows the error as a toast.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * 이미지 크게 보기 기능을 제공하는 Activity
 * 
 * [ extra 설명 ]
 * 1. 필수 extra (Intent.EXTRA_STREAM) : 'EXTRA_STREAM'은 'Parcelable'로써 URI로 부터 이미지를 로드하여 화면에 출력함.
 * 2. 스와이프 허용 extra (EXTRA_ENABLE_SWIPTE_BOOLEAN) : 스와이프 가능 여부 설정하는 extra (boolean), default 값은 false 이다.
 */
public class CommonImageFileViewerActivity extends BaseActionBarChattingActivity implements View.OnClickListener,
        ImageFragment.OnFragmentInteractionListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "CommonImageFileViewerActivity";

    /**
     * Intent extra key for the boolean read by checkExtras; when true the swipe tutorial animation
     * plays, and when absent it counts as false.
     */
    public static final String EXTRA_ENABLE_SWIPTE_BOOLEAN = "enable_swipe";

    // 사진 슬라이딩용 뷰페이저
    private ViewPager mPager = null;
    private View mViewHomeAsUp = null;
    private View mVGestureTutorial = null;
    private RelativeLayout rlFileInfoContainer = null;

    // 취소 처리를 위한 변수
    private CustomProgressDialog mProgressDialog = null;

    private View mBtnDeleteFile = null;
    private View mBtnShareFile = null;
    private View mBtnViewFileInfo = null;
    private View mBtnSaveSDCard = null;

    /**
     * Uri of the image to show, taken from Intent.EXTRA_STREAM; it stays null when that extra is
     * missing, and loading is then skipped.
     */
    private Uri mFileUri = null;
    /**
     * Page the pager is moved to once its adapter is set; it starts at 0, the first entry of the
     * uri list.
     */
    private int mViewingPosition = 0;
    /**
     * Decides in startTutorialAnimation whether the hint plays or is hidden straight away.
     */
    private boolean mIsSwipeEnable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 한번만 생성된 후에 사용하는 Activity 이므로 savedInstanceState가 null 이 아니면 바로 종료시킨다...
        if (savedInstanceState != null) {
            // Returning right after finish() skips all setup, so no views are bound and no loading
            // thread starts for a restored instance.
            finish();
            return;
        }

        // intent filter 추출 및 관련 변수 준비를 위해 checkExtras() 메소드 실행
        checkExtras(getIntent());

        // 레이아웃 설정
        setContentView(R.layout.activity_image_file_viewer);

        // ActionBar 및 관련 View 생성/설정
        initCustomActionBar();

        // init() calls findViewById, so it must follow setContentView; startTutorialAnimation
        // after it relies on mVGestureTutorial having been found here.
        init();

        // 스와이프 허용시 튜토리얼 애니메이션 보여줌
        startTutorialAnimation();

        // 사진 로딩을 위해 uri 정보 로딩
        loadImageInfosFromUri(mFileUri);
    }

    /**
     * Only the home (up) item is handled here: it closes the viewer and returns true to mark the
     * event consumed, while every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:

            finish();

            break;

        default:

            return super.onOptionsItemSelected(item);

        }

        return true;
    }

    @Override
    protected void onResumeWithServiceBinded() {
    }

    /**
     * getIntent() 로 전달된 pram 확인(null check), 없으면 로그 출력
     * 
     * @param intent getIntent() 메소드로 전달된 intent 객체
     * 
     * @return 성공시 true, 실패시 false 반환
     */
    private boolean checkExtras(Intent intent) {
        // A missing intent or stream extra leaves mFileUri null and mIsSwipeEnable false; onCreate
        // ignores the return value, so loadImageInfosFromUri deals with this case when it sees the
        // null uri.
        if (intent == null || !intent.hasExtra(Intent.EXTRA_STREAM)) {
            Log.e(TAG, "checkExtras() : invalid extra (null or empty)");
            return false;
        }

        mFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        mIsSwipeEnable = intent.getBooleanExtra(EXTRA_ENABLE_SWIPTE_BOOLEAN, false);

        return true;
    }

    /**
     * 초기 view 생성 및 변수 초기화 작업
     */
    private void init() {

        // 안내 효과 Swipe View
        mVGestureTutorial = findViewById(R.id.v_gesture_tutorial_activity_view_image);

        // Fragment 관리 Pager 생성
        mPager = (ViewPager) findViewById(R.id.pager_image_viewer);
        // With the activity registered here, onPageSelected re-runs checkAndDimBottomButtons
        // whenever the page changes.
        mPager.setOnPageChangeListener(this);

        // 하단 메뉴 : 삭제, 공유, 정보, 저장
        mBtnDeleteFile = findViewById(R.id.ll_delete_activity_view_image);
        mBtnShareFile = findViewById(R.id.ll_share_activity_view_image);
        mBtnViewFileInfo = findViewById(R.id.ll_info_activity_view_image);
        mBtnSaveSDCard = findViewById(R.id.ll_save_activity_view_image);

        // All four buttons route to onClick, which dispatches on the view id.
        mBtnDeleteFile.setOnClickListener(this);
        mBtnShareFile.setOnClickListener(this);
        mBtnViewFileInfo.setOnClickListener(this);
        mBtnSaveSDCard.setOnClickListener(this);
    }

    /**
     * 현재 보고 있는 사진의 정보 보여주기
     * 
     * @param path 사진 파일의 절대 경로
     */
    private void showFileInfo(String path) {
        // The panel is looked up and its labels filled only on the first call; later calls just
        // make it visible again with the texts built for the first path.
        if (rlFileInfoContainer == null) {
            rlFileInfoContainer = (RelativeLayout) findViewById(R.id.rl_file_info_container);
            ((ImageView) rlFileInfoContainer.findViewById(R.id.iv_file_info_close)).setOnClickListener(this);

            /*  
             *   - 파일 포멧 : 파일 확장자
             *   - 파일 사이즈 : 사진 파일 사이즈
             *   - 해상도 : 사진의 해상도 가로x세로
             *   - 첨부한 사람 : 사진의 송신자
             *   - 등록일 : 사진 파일의 최종 수정 날짜
             */
            // 각 항목별 제목 String
            String format = String.format("- %s : %s", getString(R.string.file_info_format),
                    CommonUtils.getFileExtension(path));
            // File.length() returns 0 for a missing file, so the size is then computed from zero
            // bytes rather than failing.
            String size = String.format("- %s : %s", getString(R.string.file_info_size),
                    CommonUtils.humanReadableByteCount(new File(path).length()));
            String resolution;
            String date;

            // 해상도 구함
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated just to learn the width and
            // height.
            options.inJustDecodeBounds = true; // 비트맵 정보만 가져오기 위해 설정
            BitmapFactory.decodeFile(path, options);
            resolution = String.format("- %s : %dx%d", getString(R.string.file_info_resolution),
                    options.outWidth, options.outHeight);
            
            // 등록일 구함
            long lastModified = new File(path).lastModified();
            // The pattern is formatted in the device's default time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            String dateStr = sdf.format(new Date(lastModified));
            date = String.format("- %s : %s", getString(R.string.file_info_date), dateStr);

            TextView tv_format = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_format);
            TextView tv_size = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_size);
            TextView tv_resolution = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_resolutioon);
            TextView tv_sender = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_sender);
            TextView tv_date = (TextView) rlFileInfoContainer.findViewById(R.id.tv_file_info_date);

            // 첨부한 사람은 일단 보여주지 않는걸로 (임시)
            tv_sender.setVisibility(View.GONE);

            tv_format.setText(format);
            tv_size.setText(size);
            if (resolution == null) tv_resolution.setVisibility(View.GONE);
            else tv_resolution.setText(resolution);
            tv_date.setText(date);
        }
        rlFileInfoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 사진 파일 정보 안보이게 하기
     */
    private void hideFileInfo() {
        // Does nothing until showFileInfo has run, because the container is only looked up there.
        if (rlFileInfoContainer != null) rlFileInfoContainer.setVisibility(View.GONE);
    }

    /**
     * Action bar 설정 및 관련 View(ex, 뒤로 가기 버튼 등) 생성 작업
     */
    private void initCustomActionBar() {
        // Custom view mode with the up arrow on and the default title and logo off, so the
        // inflated actionbar_view_image layout supplies the bar's content.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View customActionBarView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_view_image,
                null);
        getSupportActionBar().setCustomView(customActionBarView);
        mViewHomeAsUp = customActionBarView.findViewById(R.id.ll_home_as_up_indicator_activity_view_image);
        // This custom up indicator also closes the activity through onClick, just as
        // android.R.id.home does in onOptionsItemSelected.
        mViewHomeAsUp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case matches a view registered in init, initCustomActionBar or showFileInfo; other
        // ids have no effect.
        switch (v.getId()) {
        case R.id.iv_file_info_close:
            hideFileInfo();
            break;
        case R.id.ll_delete_activity_view_image:
            deleteCurrentViewingImage();
            break;

        case R.id.ll_info_activity_view_image:

            showFileInfoOfCurrentImage();

            break;

        case R.id.ll_home_as_up_indicator_activity_view_image:

            finish();

            break;

        case R.id.ll_share_activity_view_image:
            // 현재 보고 있는 이미지를 외부 앱을 이용해서 공유시키기
            shareCurrentViewingImage();
            break;

        case R.id.ll_save_activity_view_image:

            saveImageIntoSDCard();

            break;
        }
    }

    private void deleteCurrentViewingImage() {
        if (mPager == null) {
            Log.e(TAG, "deleteCurrentViewingImage() : nullpointerException");
            return;
        }
    }

    /**
     * 현재 보고 있는 이미지를 외부 앱과 공유시키기
     */
    private void shareCurrentViewingImage() {
        if (mPager == null) {
            Log.e(TAG, "shareCurrentViewingImage() : nullpointerException");
            return;
        }

        // The adapter is set only by mHandlerLoadImageInfos after a successful load, so these
        // casts expect that step to have run. This adapter's getItem builds a new
        // CommonImageFragment from its uri list rather than returning the one on screen, so the
        // uri comes from a fragment created just for this lookup.
        int i = mPager.getCurrentItem();
        Uri uri = ((CommonImageFragment) ((CommonImageFileViewerAdapter) mPager.getAdapter()).getItem(i)).getData();
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        // MimeTypeMap looks types up by extension, not by full file name.
        String extension = CommonUtils.getFileExtension(getPathFromUri(this, uri));

        Intent intent = new Intent(Intent.ACTION_SEND);
        // getMimeTypeFromExtension returns null for an extension it does not know, and the intent
        // then carries no type.
        intent.setType(mime.getMimeTypeFromExtension(extension));
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // startActivity throws ActivityNotFoundException when no installed app accepts this
        // ACTION_SEND; catching it shows a toast instead of crashing the viewer.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, R.string.cannot_share_file_support_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 현재 보고 있는 첨부 사진의 정보 띄우기
     */
    private void showFileInfoOfCurrentImage() {
        if (mPager == null) {
            Log.e(TAG, "dshowFileInfoOfCurrentImage() : nullpointerException");
            return;
        }
        // Same lookup as in shareCurrentViewingImage: a fresh fragment for the current position
        // supplies the uri, which is turned into a file path for showFileInfo.
        int i = mPager.getCurrentItem();
        String path = getPathFromUri(this, ((CommonImageFragment) ((CommonImageFileViewerAdapter) mPager.getAdapter()).getItem(i))
                .getData());

        // 사진 정보를 담은 view를 띄운다.
        showFileInfo(path);
    }

    /**
     * View 스와이프 방법 설명용 애니메이션 보여주기 (스와이프가 가능할 경우에만 보여줌)
     */
    private void startTutorialAnimation() {
        // The hint view is found in init, so this must run after it.
        if (mVGestureTutorial == null) {
            Log.e(TAG, "startTutorialAnimation() : nullpointerException");
            return;
        }

        if (!mIsSwipeEnable) {
            Log.w(TAG, "startTutorialAnimation() : swipe disabled, not showing tutorial animation");

            if (mVGestureTutorial != null && mVGestureTutorial.getVisibility() != View.GONE) mVGestureTutorial.setVisibility(View.GONE);

            return;
        }

        // Moves the hint 30% of its own width to the right over 200 ms after a 100 ms delay;
        // REVERSE with one repeat brings it back to where it started.
        final TranslateAnimation tAnimRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        tAnimRight.setDuration(200);
        tAnimRight.setRepeatMode(TranslateAnimation.REVERSE);
        tAnimRight.setRepeatCount(1);
        tAnimRight.setStartOffset(100);
        tAnimRight.setInterpolator(new AccelerateDecelerateInterpolator());

        // This right-hand half ends the sequence by hiding the hint.
        tAnimRight.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mVGestureTutorial.setVisibility(View.GONE);
            }
        });

        // The leftward nudge plays first; fillAfter keeps the transform it ends with applied until
        // tAnimRight replaces it.
        TranslateAnimation tAnimLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.3f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        tAnimLeft.setDuration(200);
        tAnimLeft.setStartOffset(100);
        tAnimLeft.setRepeatMode(TranslateAnimation.REVERSE);
        tAnimLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        tAnimLeft.setRepeatCount(1);
        tAnimLeft.setFillAfter(true);

        // The hint becomes visible when the left nudge starts, and the right nudge is chained from
        // its end, so the hint shows, moves left, moves right, then disappears.
        tAnimLeft.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                mVGestureTutorial.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mVGestureTutorial.startAnimation(tAnimRight);
            }
        });

        mVGestureTutorial.startAnimation(tAnimLeft);
    }

    /**
     * 취소 처리를 위한 Progress bar 보여주기
     */
    private void showProgress() {
        // A new dialog is built unless one is already on screen; that one is then reused and only
        // its cancel settings are applied again.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new CustomProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.prompt_downloading_file));
        }
        mProgressDialog.setCancelable(true);
        // Cancelling the dialog with the back key closes the whole viewer, so backing out of the
        // load also leaves the screen.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mProgressDialog.show();
    }

    /**
     * Progress bar 숨기기
     * 1. 정상적으로 로드 성공시
     * 2. 오류 발생시
     */
    private void hideProgress() {
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /**
     * Uri 로 부터 사진 정보 로딩하기
     * 
     * @param fileUri 로딩할 이미지 파일의 Uri
     */
    private void loadImageInfosFromUri(final Uri fileUri) {
        // A null uri, as when checkExtras found no stream extra, returns before the progress
        // dialog is shown and leaves the pager without an adapter.
        if (fileUri == null) {
            Log.e(TAG, "loadImageInfosFromChatId() : invalid fileUri : " + fileUri);
            return;
        }

        // Progress 보여주기
        showProgress();

        // 파일 정보 로딩 시작
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // If the uri resolves to a null path, new File(null) throws
                    // NullPointerException, and the catch turns it into a failure message. Its
                    // getMessage() may be null, and the handler then shows no toast.
                    String path = getPathFromUri(CommonImageFileViewerActivity.this, fileUri);

                    if (!new File(path).exists()) {
                        // what 0 signals failure with a String in obj for the toast; what -1 below
                        // signals success with the uri list in obj.
                        Message msg = mHandlerLoadImageInfos.obtainMessage(0);
                        msg.obj = "FILE NOT FOUND";
                        mHandlerLoadImageInfos.sendMessage(msg);
                        return;
                    }
                } catch (Exception e) {
                    Message msg = mHandlerLoadImageInfos.obtainMessage(0);
                    msg.obj = e.getMessage();
                    mHandlerLoadImageInfos.sendMessage(msg);
                    e.printStackTrace();
                    return;
                }

                // The pager gets exactly one page, the uri it was opened with, swiping or not.
                ArrayList<Uri> result = new ArrayList<Uri>();
                result.add(fileUri);

                Message msg = mHandlerLoadImageInfos.obtainMessage(-1);
                msg.obj = result;
                mHandlerLoadImageInfos.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Built in a field initializer, so it takes the main thread's Looper and its callback may
     * touch views. Returning false lets Handler.handleMessage run afterwards as well, which is not
     * overridden here.
     */
    private Handler mHandlerLoadImageInfos = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message params) {
            // The dialog is dismissed before branching, so both outcomes remove it.
            hideProgress();

            CommonImageFileViewerAdapter adapter;

            switch (params.what) {
            case -1: //파일 로드 성공

                @SuppressWarnings("unchecked")
                ArrayList<Uri> uris = (ArrayList<Uri>) params.obj;

                // set Adapter to Pager
                adapter = new CommonImageFileViewerAdapter(
                        CommonImageFileViewerActivity.this, uris,
                        getSupportFragmentManager());
                // Pages are fragments created by CommonImageFileViewerAdapter.getItem from this
                // uri list.
                mPager.setAdapter(adapter);
                mPager.setCurrentItem(mViewingPosition);

                // Sets the bottom buttons for the first page shown.
                checkAndDimBottomButtons();

                break;
            case 0: // 실패
                // instanceof is already false for null, so a failure without a message, such as an
                // exception with no message, ends here with no toast.
                if (params.obj != null && params.obj instanceof String) {
                    String errorMessage = (String) params.obj;

                    showToast(errorMessage);
                }
                break;
            }

            return false;
        }
    });

    @Override
    public void onBackPressed() {

        // Dismissing first closes the dialog's window before the activity goes through its normal
        // back handling.
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();

        super.onBackPressed();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Each page change re-applies the bottom button visibility.
     */
    @Override
    public void onPageSelected(int i) {
        Log.v(TAG, "onPageSelected() : i = " + i);

        checkAndDimBottomButtons();
    }

    /**
     * 하단 버튼들 표시 상태 설정
     */
    private void checkAndDimBottomButtons() {
        if (mPager == null) {
            Log.e(TAG, "checkAndDImBottomButtons() : nullpointerException");
            return;
        }
        
        // The same settings apply on every page: saving hidden, sharing and info shown, and the
        // delete button left as the layout set it.
        mBtnSaveSDCard.setVisibility(View.GONE);
        mBtnShareFile.setVisibility(View.VISIBLE);
        mBtnViewFileInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    private void saveImageIntoSDCard() {
        if (mPager == null) {
            Log.e(TAG, "saveImageIntoSDCard() : nullpointerException");
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnecting releases the media scanner service binding opened by triggerMediaScan; the
        // checks cover the case where no scan was ever requested.
        if (mScanConnection != null && mScanConnection.isConnected()) mScanConnection.disconnect();

        super.onDestroy();
    }

    /**
     * Carries the file path with the connection so that mScanClient can read it once the service
     * connects.
     */
    class MyScannerConnection extends MediaScannerConnection {
        // 스캔할 파일 경로
        String mPath;

        public MyScannerConnection(Context context, MediaScannerConnectionClient client, String path) {
            super(context, client);
            mPath = path;
        }
    }

    /**
     * Callbacks arrive asynchronously after connect(), and the scan is requested only from
     * onMediaScannerConnected.
     */
    private MediaScannerConnection.MediaScannerConnectionClient mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {

        @Override
        public void onScanCompleted(String s, Uri uri) {
            Log.v("MediaScannerConnectionClient", "onScanCompleted() : s = " + s + "  |  uri : " + uri);
        }

        @Override
        public void onMediaScannerConnected() {
            Log.v("MediaScannerConnectionClient", "onMediaScannerConnected()");

            // Reads the path through the field, so it scans the file stored by the latest
            // triggerMediaScan; a null MIME type lets the scanner infer the type from the file
            // extension.
            mScanConnection.scanFile(mScanConnection.mPath, null);
        }
    };

    /**
     * Replaced on each triggerMediaScan call; onDestroy disconnects it if it is still connected.
     */
    private MyScannerConnection mScanConnection = null;
    private ProgressDialog mPrg = null;

    /**
     * 갤러리에 보이도록 미디어 스캔 요청하기
     * 
     * @param filePath
     *            파일 전체 경로
     */
    private void triggerMediaScan(String filePath) {
        if (filePath == null) {
            Log.e(TAG, "triggerMediaScan() : nullpointerException");
            return;
        }

        // Any earlier connection is disconnected and dropped first, so only one scan connection
        // exists at a time and the client callback reads the new path.
        if (mScanConnection != null) {
            if (mScanConnection.isConnected()) mScanConnection.disconnect();

            mScanConnection = null;
        }

        mScanConnection = new MyScannerConnection(this, mScanClient, filePath);
        mScanConnection.connect();
    }

    /**
     * Static, so the worker thread in loadImageInfosFromUri and the share and info actions all
     * resolve uris the same way.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        return CommonUtils.getFilePathByMediaUri(context, uri);
    }

    private Toast mToast = null;

    /**
     * Toast 메시지 보여주기 (기존 Toast가 있으면 메시지만 바꿔서 재사용)
     * 
     * @param message 보여줄 메시지
     */
    private void showToast(String message) {
        if (message == null) return;

        // One Toast is reused and its text replaced, so rapid messages update a single toast
        // instead of queueing several.
        if (mToast == null) mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        else mToast.setText(message);

        mToast.show();
    }
}
