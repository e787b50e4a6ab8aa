/*
 * Runs the login screen. After a one-second splash it restores the saved company code and id, and
 * the password too when auto-login was saved, and may start login on its own. A login attempt
 * first passes a permission check. It then starts an app-version check in parallel, saves the
 * entered values to the default shared preferences, and runs LoginAsyncTask, which fetches server
 * settings for the company code off the main thread and stores them. On success GroupMapDService
 * downloads the group map and reports through onGroupMapFinish, which hands the result to
 * UIHandler on the main thread to open MainActivity or show an error. The isCanceled flag and the
 * mProgress dialog are shared across these steps.
 */
package kr.pelvomex.k_messenger.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.AppVersionData;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.helper.EnterpriseInfoDatabaseHelper;
import kr.pelvomex.k_messenger.model.response.server.ErrorRes;
import kr.pelvomex.k_messenger.notification.CoolchatNotiManager;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.ui.service.GroupMapDService;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;
import kr.pelvomex.k_messenger.ui.widget.adapter.OnGroupMapFinish;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatHttpClientUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.NetworkUtil;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via company code/id/password.
 */
public class LoginActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener, OnGroupMapFinish {
    /**
     * Request code passed to the permission check in onClickLogin and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 100;

    @BindView(R.id.et_company_code)
    ClearableEditText etCompanyCode;
    @BindView(R.id.et_id)
    ClearableEditText etId;
    @BindView(R.id.et_password)
    ClearableEditText etPassword;
    @BindView(R.id.btn_go_to_login)
    Button btnLogin;
    @BindView(R.id.login_form)
    ScrollView svLoginForm;

    /**
     * Built in initView with this activity for both arguments; the activity implements
     * OnGroupMapFinish, where the download result comes back.
     */
    private GroupMapDService groupMapDService;
    @BindView(R.id.fl_splash)
    FrameLayout flSplash;
    @BindView(R.id.cb_auto_login)
    CheckBox cbAutoLogin;

    private static final String TAG = "LoginActivity";
    /**
     * Bound to the main looper, so onGroupMapFinish can hand results over for view work on the UI
     * thread whatever thread calls it.
     */
    private UIHandler uiHandler;
    /**
     * Set true by cancelLogin and reset to false at the start of each login attempt; UIHandler
     * drops a group-map result while it is true.
     */
    private boolean isCanceled = false;
    /**
     * Null until the first login; showProgressDialog reuses it while it is still showing.
     */
    private CustomProgressDialog mProgress = null;

    /**
     * Shared by all three input fields, so any edit in any field recomputes the login button
     * state.
     */
    ClearableEditText.ClearableEditTextWatcher watcher = new ClearableEditText.ClearableEditTextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button is enabled only when all three fields are non-empty; for example, a
            // filled company code and id with an empty password leaves it disabled. A field
            // holding only spaces counts as filled here, though onClickLogin trims it and then
            // stops at that field.
            if(!Strings.isNullOrEmpty(etCompanyCode.getText()) && !Strings.isNullOrEmpty(etId.getText())
                    && !Strings.isNullOrEmpty(etPassword.getText())){
                btnLogin.setEnabled(true);
            }else {
                btnLogin.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // 저장된 상태에서 복원된 경우 바로 종료
        if (savedInstanceState != null) {
            // Returning right after finish skips the service start, the layout and the view
            // binding, so no view field is bound for this instance.
            finish();
            return;
        }
        startService(new Intent(this, ChattingService.class));  // 채팅 서비스 시작

        setContentView(R.layout.activity_login);
        // Binds the @BindView fields and the @OnClick handler; it must run before initView, which
        // uses those fields.
        ButterKnife.bind(this);
        initView();

        // After one second the splash frame slides out; it is hidden, and auto-login is
        // considered, only when the animation ends.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animOut = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.custom_slide_out_top);
                animOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flSplash.setVisibility(View.GONE);
                        // Auto-login needs a network connection and either the checkbox, restored
                        // from "auto_login", or an "Id" extra on the launching intent.
                        if (NetworkUtil.isNetworkAvailable(LoginActivity.this) && (cbAutoLogin.isChecked() || getIntent().hasExtra("Id"))) {
                            onClickLogin();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                flSplash.startAnimation(animOut);

                // Switches to resize mode once the splash is gone, so the keyboard shrinks the
                // window and the form can scroll.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: grantResult = " + grantResults.toString());
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // Starting from length != 0 makes an empty result array count as not granted.
                boolean isAllGranted = grantResults.length != 0;
                // The loop stops at the first denial; for example, {GRANTED, DENIED} ends false
                // and {GRANTED, GRANTED} ends true.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        isAllGranted = false;
                        break;
                    }
                    isAllGranted = true;
                }
                if (!isAllGranted) {
                    Log.e(TAG, "onRequestPermissionsResult : Permission denied");
                    GlobalSharedPreference.setCheckPermission(this, false);
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: allow permission OK");
                    // Once everything is granted the grant is recorded, and with auto-login
                    // checked the login is retried, because the earlier attempt stopped at the
                    // permission check.
                    GlobalSharedPreference.setCheckPermission(this, true);
                    if (cbAutoLogin.isChecked()) {
                        onClickLogin();
                    }
                }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls, the "Id" check and the extras
        // forwarded to MainActivity, see the newest launch data.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume (line 146): ");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Wires the three fields, restores the saved values, and creates the handler and the group-map
     * service that the login flow needs later.
     */
    private void initView() {
        // Set up the login form.
        etCompanyCode.setWatcher(watcher);
        etCompanyCode.getEditText().setHint(getString(R.string.prompt_company_code));
        etId.setWatcher(watcher);
        etId.getEditText().setHint(getString(R.string.prompt_id));
        etPassword.setWatcher(watcher);
        etPassword.getEditText().setHint(getString(R.string.prompt_password));
        etPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the password field runs the same scroll adjustment as gaining focus,
                // even when it already has focus; returning false lets the touch still reach the
                // field.
                onFocusChange(v, true);
                return false;
            }
        });
        // Restores the values saved by onClickLogin; the saved password is used only when
        // "auto_login" is true, and the field is emptied otherwise.
        etCompanyCode.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("enter_code", ""));
        etId.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", ""));
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_login", false)) {
            etPassword.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("user_pw", ""));
        } else {
            etPassword.setText("");
        }


        cbAutoLogin.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_login", false));


        etCompanyCode.getEditText().setOnFocusChangeListener(this);
        // Each clear button empties its own field and gives focus back to it.
        etCompanyCode.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etCompanyCode.clearText();
                etCompanyCode.requestFocus();
            }
        });
        etId.getEditText().setOnFocusChangeListener(this);
        etId.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etId.clearText();
                etId.requestFocus();
            }
        });
        etPassword.getEditText().setOnFocusChangeListener(this);
        etPassword.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.clearText();
                etPassword.requestFocus();
            }
        });

        // Created before any login can start, since onGroupMapFinish posts to it.
        uiHandler = new UIHandler(Looper.getMainLooper());
        etPassword.getEditText().setImeOptions(EditorInfo.IME_ACTION_GO);
        // The keyboard Go action on the password field starts login; returning false leaves the
        // default action handling in place.
        etPassword.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onClickLogin();
                }
                return false;
            }
        });

        etCompanyCode.setOnClickListener(this);
        etId.setOnClickListener(this);
        etPassword.setOnClickListener(this);

        groupMapDService = new GroupMapDService(this, this);
    }

    /**
     * Shared entry point for the button, the keyboard Go action, auto-login after the splash and
     * the retry after a permission grant.
     */
    @OnClick(R.id.btn_go_to_login)
    public void onClickLogin() {
        // 카메라, 폰 정보(call state 읽기), 저장소 권한 확인
        if (CommonUtils.checkPermission(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_PERMISSIONS)) {
            // The version check starts before the fields are validated, so it runs even when login
            // stops at an empty field below; its result only posts a notification and never blocks
            // login.
            new CheckAppVersionAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Resets the cancel flag so an earlier cancel cannot suppress this attempt's group-map
            // result.
            isCanceled = false;

            String entCd = etCompanyCode.getText().trim();
            // The id is trimmed and lowercased, so " User " is saved and sent as "user".
            String id = etId.getText().trim().toLowerCase();
            String pw = etPassword.getText().trim();

            // The first empty field, checked in the order company code, id, password, takes focus
            // and login stops before anything is saved.
            if (Strings.isNullOrEmpty(entCd)) {
                etCompanyCode.requestFocus();
                return;
            }
            if (Strings.isNullOrEmpty(id)) {
                etId.requestFocus();
                return;
            }
            if (Strings.isNullOrEmpty(pw)) {
                etPassword.requestFocus();
                return;
            }
            // Saves the checkbox state; the three values below are saved on every attempt, and
            // initView reads the password back only when this flag is true.
            if(cbAutoLogin.isChecked()){
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                        .edit()
                        .putBoolean("auto_login", true)
                        .apply();
            }else {
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                        .edit()
                        .putBoolean("auto_login", false)
                        .apply();
            }
            PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                    .edit()
                    .putString("enter_code", entCd)
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                    .edit()
                    .putString("user_id", id)
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                    .edit()
                    .putString("user_pw", pw)
                    .apply();


            Log.d(TAG, "onClickLogin (line 289): ");
            // Without a network the values are still saved, but no request is made and no message
            // is shown.
            if (NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
                new LoginAsyncTask().execute();
            }
        } else {
            // When the permission check returns false, only this toast appears and no login task
            // starts.
            Toast.makeText(this, R.string.error_not_agree_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFocusChange(View view, boolean bool) {
        Log.d(TAG, "onFocusChange: view:" + view + ", bool:" + bool);
        // svLoginForm stays null when binding has not run, so the guard keeps the scroll code from
        // running.
        if (view == null || svLoginForm == null) {
            return;
        }
        if (bool) {
            adjustScrollPositionUntilLoginBtnAppear(view);
        }
    }

    private void adjustScrollPositionUntilLoginBtnAppear(final View v) {
        if (v == null) {
            return;
        }
        // The 100 ms delay defers measuring until after the pending layout pass, such as the
        // resize caused by the keyboard.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] a = {0, 0};
                btnLogin.getLocationOnScreen(a);
                // Scrolls by the button's screen y minus the scroll view height plus about half
                // the button height; for example, button top 1500, view height 1200 and button
                // height 95 give 300 + 50 = 350 px down, and a negative result scrolls up.
                svLoginForm.smoothScrollBy(0, (a[1] - svLoginForm.getHeight()) + (int) (btnLogin.getHeight() / 1.9));
            }
        }, 100);
    }

    /*
    * 간편하게 이메일 유효성 검사
    * */
    public static boolean isValidEmail(String email) {
        String ePattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern p = Pattern.compile(ePattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }


    @Override
    public void onClick(View v) {
        // Only clicks on the id and password fields adjust the scroll; a click on the company code
        // field is received but matches no case.
        switch (v.getId()) {
            case R.id.et_id:
            case R.id.et_password:
                adjustScrollPositionUntilLoginBtnAppear(v);
                break;
        }

    }

    @Override
    public void onGroupMapFinish(boolean isSuccess, boolean isCache, int errCode
    ) {
        // Packs the result as arg1 1 or 0 for success and arg2 for the error code; isCache is not
        // forwarded.
        Message msg = new Message();
        msg.what = UIHandler.GROUP_MAP_FINISH;
        msg.arg1 = isSuccess ? 1 : 0;
        msg.arg2 = errCode;
        uiHandler.sendMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. The link-account request code, which both helper screens use,
        // retries login, and any other request code finishes this activity.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == CoolchatIntent.REQUEST_CODE_LINK_ACCOUNT) {
                if (NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
                    new LoginAsyncTask().execute();
                }
            } else {
                finish();
            }
        }
    }

    public ErrorRes getWebServerUrl() throws JSONException {
        // Called from LoginAsyncTask.doInBackground; a null response becomes error code 100000,
        // the same code doInBackground uses for any exception.
        JSONObject rstObj = ChatHttpClientUtils.getServerInfo(etCompanyCode.getText().toString().trim());
        if (rstObj == null) {
            return new ErrorRes(100000, null);
        }

        int errCode = 0;
        String url = null;
        // The "result" field is read as a string and compared to "true" ignoring case; any
        // required key missing from "data" throws JSONException, which doInBackground turns into
        // 100000.
        if (rstObj.getString("result").equalsIgnoreCase("true")) {
            JSONObject resultObject = rstObj.getJSONObject("data");
            String chatServer = resultObject.getString("chatServer");
            String webServer = resultObject.getString("webServer");
            String groupServer = resultObject.getString("groupServer");
            String imageServer = resultObject.getString("imageServer");
            String fileServer = resultObject.getString("fileServer");
            String serviceNotiServer = resultObject.getString("serviceNotiServer");
            String cryptType = resultObject.getString("cryptType");
            int messagePeriod = resultObject.getInt("messagePeriod");
            int chatPeriod = resultObject.getInt("chatPeriod");
            int filePeriod = resultObject.getInt("filePeriod");
            int transferLimit = resultObject.getInt("transferLimit");
            // Only msgTransferLimit is optional and falls back to 2048; every other value must be
            // present.
            int msgTransferLimit = resultObject.has("msgTransferLimit") ? resultObject.getInt("msgTransferLimit") : 2048;
            boolean useSecretChat = resultObject.getBoolean("useSecretChat");
            boolean existNotice = resultObject.getBoolean("existNotice");

            Log.d("TAG", "server response (line ): " + resultObject.toString());

            // Each setting is stored under its own key in the default shared preferences before
            // the method returns success.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chat_server", chatServer).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("web_server", webServer).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("group_server", groupServer).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("image_server", imageServer).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("file_server", fileServer).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("service_noti_server", serviceNotiServer).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("crypt_type", cryptType).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("messagePeriod", messagePeriod).apply();

            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("chatPeriod", chatPeriod)
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("filePeriod", filePeriod).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("transferLimit", transferLimit).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("msgTransferLimit", msgTransferLimit).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("useSecretChat", useSecretChat).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("existNotice", existNotice).apply();


            // Zero means success; onPostExecute treats only codes above zero as failures.
            errCode = 0;
        } else {
            // On failure "errorCode" is required, and "helpUrl" is passed along only when present,
            // otherwise the URL stays null.
            errCode = rstObj.getInt("errorCode");
            if (rstObj.has("helpUrl")) {
                url = rstObj.getString("helpUrl");
            }

            Log.e(TAG, "getWebServerUrl (line 473): errorCode = " + errCode);
        }
        return new ErrorRes(errCode, url);

    }

    /**
     * True only when all four server URLs are non-empty; an empty image server URL alone makes it
     * false.
     */
    private boolean hasServerInfo() {
        return !Strings.isNullOrEmpty(GlobalSharedPreference.getChatServerUrl(this))
                && !Strings.isNullOrEmpty(GlobalSharedPreference.getWebServerUrl(this))
                && !Strings.isNullOrEmpty(GlobalSharedPreference.getGroupServerUrl(this))
                && !Strings.isNullOrEmpty(GlobalSharedPreference.getImageServerUrl(this));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showProgressDialog(String msg) {
        // A new dialog is built when there is none or the old one is no longer showing; a showing
        // one is reused and only its message and listeners are reset.
        if (mProgress == null || !mProgress.isShowing()) {
            dismissProgressDialog();
            mProgress = new CustomProgressDialog(this);
        }
        //혹시 백그라운드로 갔다 왔는데 기존에 띄워진게 사라졌는지 여부를 확인하여 기존에 사용하던 것을 재활용할 수 있도록 한다
        mProgress.setCancelable(false);
        mProgress.setMessage(msg);
        // Returning true for BACK consumes the key, so back neither closes the dialog nor reaches
        // the activity; every other key passes through.
        mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean onBackPressed = false;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        onBackPressed = true;
                        break;
                    }
                }

                return onBackPressed;
            }
        });

        // Cancelling the dialog marks the login as canceled, so a later group-map result is
        // ignored.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelLogin();
            }
        });

        mProgress.show();
    }

    private void setDialogMessage(final String msg) {
        // Posts to the main looper so it can be called from any thread, and updates the text only
        // while the dialog is showing.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.setMessage(msg);
                }
            }
        });
    }

    private void dismissProgressDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            // Any exception from dismiss is printed and swallowed, so closing the dialog cannot
            // crash the flow.
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void cancelLogin() {
        isCanceled = true;
    }


    /**
     * Compares dotted parts numerically from the left, and the first differing part decides;
     * current 1.2.9 against new 1.10.0 is true because 2 < 10. An equal shared prefix returns
     * false, so 1.2 against 1.2.1 is false, and any non-numeric part also returns false.
     */
    private boolean isNewVersionUpdate(String[] currentVer, String[] newVer) {
        for (int idx = 0; idx < currentVer.length && idx < newVer.length; idx++) {
            try {
                if (Integer.parseInt(currentVer[idx]) > Integer.parseInt(newVer[idx])) {
                    return false;
                } else if (Integer.parseInt(currentVer[idx]) < Integer.parseInt(newVer[idx])) {
                    return true;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private boolean shouldNotLogin(int errorCode) {
        boolean result = false;
        // Returns true only for error code 2.
        switch (errorCode) {
            case 2: {
                result = true;
            }
        }
        return result;
    }

    class UIHandler extends Handler {
        public static final int GROUP_MAP_FINISH = 1000;

        UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Only GROUP_MAP_FINISH is handled; other message codes are ignored.
            if (msg.what == GROUP_MAP_FINISH) {
                if (isCanceled) {
                    // 로그인이 취소되었으면 무시한다
                    return;
                }
                // arg1 == 1 means the group map downloaded, so the profile image map is reset and
                // the main screen opens.
                if (msg.arg1 == 1) {
                    ImageLoaderService.getInstance().initProfileImageHashMap();


                    Intent intent;
                    // 받은 extras 가 있으면 MainActivity 로 전달
                    if (getIntent().getExtras() != null) {
                        // Any extras from the launching intent are copied onto the MainActivity
                        // intent.
                        intent = new Intent(LoginActivity.this, MainActivity.class)
                                .putExtras(getIntent().getExtras());
                    } else {
                        intent = new Intent(LoginActivity.this, MainActivity.class);
                    }
                    // MainActivity starts before this activity finishes, and the progress dialog
                    // is closed first, while the window still exists.
                    startActivityForResult(intent, CoolchatIntent.REQUEST_CODE_START_MAIN);
                    dismissProgressDialog();
                    finish();


                } else {
                    Log.d("UIHandler", "handleMessage (line 511): 그룹맵 다운 실패");
                    // On failure the error code from arg2 is shown as a toast and the form stays
                    // open for another try.
                    int errorCode = msg.arg2;

                    DialogManager.showErrorToast(LoginActivity.this, errorCode);
                    dismissProgressDialog();
                }
            }
        }
    }

    class LoginAsyncTask extends AsyncTask<Void, Void, ErrorRes> {
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute (line 334): LoginAsyncTask run");

            //다시 로그인시 Db 삭제
            DatabaseHelper.destroy();
            // These resets run on the main thread before the server request, so the enterprise
            // database and the in-memory socket session id are cleared at the same point as the
            // chat database.
            EnterpriseInfoDatabaseHelper.destroy();
            LocalDataManager.setMemSocketSessionId(null);
            // The progress dialog stays up until a failure branch in onPostExecute or UIHandler
            // dismisses it.
            showProgressDialog(getString(R.string.login_ing));
            super.onPreExecute();
        }

        @Override
        protected ErrorRes doInBackground(Void... voids) {
            // Any exception, including missing JSON keys and network errors, maps to 100000, the
            // same code as a null response.
            try {
                return getWebServerUrl();
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorRes(100000, null);
            }
        }

        @Override
        protected void onPostExecute(ErrorRes result) {
            // A code above zero picks a failure branch; zero starts the group-map download.
            if (result.getErrorCode() > 0) {
                // 실패 이유 보여주기
                if (result.getErrorCode() == 100000) {
                    // Code 100000 shows an error toast and closes the dialog.
                    Log.e(TAG, "onPostExecute (line 382): Gateway 서버 접속 실패 뿐만 아니라 cache 된 정보도 없음");
                    DialogManager.showErrorToast(LoginActivity.this, result.getErrorCode());
                    dismissProgressDialog();
                } else if (result.getErrorCode() == 602) {
                    // Code 602 shows the minimum-version alert.
                    showAlertMinVersionDialog();
                } else if (result.getErrorCode() == 1 || result.getErrorCode() == 2 || result.getErrorCode() == 3
                        || result.getErrorCode() == 600 || result.getErrorCode() == 601) {
                    // Codes 1, 2, 3, 600 and 601 show only an error toast.
                    DialogManager.showErrorToast(LoginActivity.this, result.getErrorCode());
                } else if (result.getErrorCode() == 18) {
                    // Code 18 opens LinkAccountHelperActivity with the lowercased id and the
                    // untrimmed password; RESULT_OK from it retries login through
                    // onActivityResult.
                    Intent moveToLinkAccount = new Intent(LoginActivity.this, LinkAccountHelperActivity.class);
                    moveToLinkAccount.putExtra("user_id", etId.getText().toLowerCase());
                    moveToLinkAccount.putExtra("password", etPassword.getText());
                    startActivityForResult(moveToLinkAccount, CoolchatIntent.REQUEST_CODE_LINK_ACCOUNT);

                } else if (result.getErrorCode() == 17) {
                    // Code 17 opens NotAgreeHelperActivity with the same request code, so its
                    // RESULT_OK also retries login.
                    Intent moveToNotAgreement = new Intent(LoginActivity.this, NotAgreeHelperActivity.class);
                    moveToNotAgreement.putExtra("user_id", etId.getText().toLowerCase());
                    moveToNotAgreement.putExtra("password", etPassword.getText());
                    startActivityForResult(moveToNotAgreement, CoolchatIntent.REQUEST_CODE_LINK_ACCOUNT);

                } else {
                    // Any other positive code shows the numbered error dialog, whose button just
                    // dismisses it.
                    showErrorDetailDialog(result.getErrorCode(), result.getUrl());
                }
                // Every failure branch reaches this call; since dismissProgressDialog checks
                // isShowing, it does nothing after the 100000 branch has already closed the
                // dialog.
                dismissProgressDialog();

            } else {

                // On success the progress dialog stays up while the group map downloads, and
                // UIHandler closes it or finishes the activity.
                groupMapDService.requestGroupMap(true);
            }
        }


        /**
         * The message is formatted from the numeric error code; the URL parameter is not used in
         * the dialog.
         */
        private void showErrorDetailDialog(final int errCode, final String url) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setMessage(getString(R.string.err_show_error_code, errCode)).setPositiveButton(getString(R.string.check_error_detail), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        }

        /**
         * Plain alert with a single OK button that closes it.
         */
        private void showAlertMinVersionDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setMessage(getString(R.string.err_not_enough_app_version)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        }

        private void goToWebPage(String url) {
            // FLAG_ACTIVITY_NEW_TASK opens the URL in a separate task from an ACTION_VIEW intent.
            Intent goToWebPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToWebPageIntent);
        }
    }

    /**
     * Fetches the latest client version in the background and, when it is newer, posts at most one
     * update notification per day-of-year.
     */
    class CheckAppVersionAsyncTask extends AsyncTask<Void, Void, AppVersionData> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AppVersionData doInBackground(Void... voids) {
            // May return null, which onPostExecute checks first.
            return ChatHttpClientUtils.getClientVersion();
        }

        @Override
        protected void onPostExecute(AppVersionData appVersionData) {
            if (appVersionData == null) {
                Log.e("CheckAppVersion", "onPostExecute (line 572): AppVersionData is null");
                return;
            }

            // Both the download URL and the version string are required; if either is missing,
            // nothing is compared.
            if (Strings.isNullOrEmpty(appVersionData.getUrl()) || Strings.isNullOrEmpty(appVersionData.getVersion())) {
                Log.d("CheckAppVersion", "onPostExecute (line 172): Invalid AppVersionData");
                return;
            }

            // Stays empty if the package lookup fails; split then gives [""], parseInt throws, and
            // isNewVersionUpdate returns false, so no notification is posted.
            String currentVerName = "";
            try {
                currentVerName = LoginActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Day-of-year of the last notification, or 0 if none; real day-of-year values start at
            // 1, so 0 never matches today.
            int lastCheckVersionDate = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                    .getInt("checkedVersionDate", 0);

            Log.d("CheckAppVersion", "onPostExecute (line 581): AppVersion [CURRENT VERSION] " + currentVerName + " [NEW VERSION] " + appVersionData.getVersion());

            String[] appCurrVersion = currentVerName.split("\\.");
            String[] appNewVersion = appVersionData.getVersion().split("\\.");
            boolean isAppVersionUpdate = isNewVersionUpdate(appCurrVersion, appNewVersion);
            if (isAppVersionUpdate) {
                // Only the day-of-year is stored, so a stored 45 suppresses on day 45 of any year,
                // not just the same date.
                if (DateTime.now().getDayOfYear() == lastCheckVersionDate) {
                    return;
                }
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                        .edit()
                        .putInt("checkedVersionDate", DateTime.now().getDayOfYear())
                        .apply();
                // The stored day is updated before posting, so a failed notification still counts
                // for today.
                CoolchatNotiManager.getInstance().notifyNewApp(LoginActivity.this, appVersionData.getUrl());

            } else {
                Log.i("CheckAppVersion", "App 이 최신 버전입니다. v" + currentVerName);
            }

            super.onPostExecute(appVersionData);
        }
    }


}
