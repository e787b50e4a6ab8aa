/*
 * Shows the settings screen: the installed app version with an update check, push-alarm toggles
 * kept in step with the chat service, local sound and vibration preferences, logout, and a link to
 * the connected-devices screen. After onCreate binds the views, initView loads the toggles from
 * stored preferences, asks the bound chat service for the server's alarm setting and starts the
 * update check. Tapping a push toggle sends the combined setting to the service. The reply comes
 * back as a MobileAlarmSettingEvent while the screen is resumed, and the handler writes
 * preferences and toggles from it. The fields chat_on, noti_on and preview_on carry the last
 * values between sending a change and handling its success.
 */
package kr.pelvomex.k_messenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.data.AppVersionData;
import kr.pelvomex.k_messenger.event.Chat.MobileAlarmSettingEvent;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatHttpClientUtils;

public class SettingActivity extends BaseActionBarChattingActivity {

    private static final String TAG = SettingActivity.class.getSimpleName();
    @BindView(R.id.tv_current_version)
    TextView mTvCurrentVersion;
    @BindView(R.id.btn_update)
    Button mBtnUpdate;
    /**
     * Set by CheckUpdateAsyncTask from the server's version data and opened by onClickUpdate, so
     * it stays null until that task has read a non-null result.
     */
    private String updateUrl;

    /**
     * chat_on and preview_on hold 0 or 1; noti_on holds 0 or 1 after initView but 0 or 2 after a
     * toggle tap, and the success handler only tests these against zero.
     */
    private int noti_on;
    private int chat_on;
    private int preview_on;

    @BindView(R.id.tb_alarm_push_chat)
    ToggleButton mTbAlarmPushChat;
    @BindView(R.id.tb_alarm_push_notice)
    ToggleButton mTbAlarmPushNotice;
    @BindView(R.id.tb_alarm_sound)
    ToggleButton mTbAlarmSound;
    @BindView(R.id.tb_alarm_vibration)
    ToggleButton mTbAlarmVibration;
    @BindView(R.id.tb_alarm_preview)
    ToggleButton mTbAlarmPreview;
    @BindView(R.id.tv_version_title)
    TextView mTvVersionTitle;

    /**
     * Set when initView finds no bound service, so that onResumeWithServiceBinded sends the
     * alarm-setting request once binding is done.
     */
    private boolean mRetryRequestGetMobileAlarmSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is recreating the activity; it closes instead of
        // rebuilding, so this screen is never shown restored.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_setting);
        getSupportActionBar().setTitle(getString(R.string.setting));
        // Must run before initView, which uses the bound fields; they are null until now.
        ButterKnife.bind(this);
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow only closes the screen, so the caller gets no logout result.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribed only between onResume and onPause, so alarm-setting replies are handled only
        // while the screen is in front; the check avoids a second registration, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResumeWithServiceBinded() {
        Log.d(TAG, "onResumeWithServiceBinded (line 60): ");
        // The flag is not reset here, so each later call with a bound service sends the request
        // again.
        if (mRetryRequestGetMobileAlarmSetting && isBound()) {
            mChattingService.requestGetMobileAlarmSetting(2);
            Log.d(TAG, "onResumeWithServiceBinded: retry requestGetMobileAlarmSetting");
        }
    }

    /**
     * Adds only a debug log; the answer comes from the base class.
     */
    @Override
    public boolean isBound() {
        Log.d(TAG, "isBound (line 65): ");
        return super.isBound();
    }

    @Override
    public boolean isChattingSessionAlive() {
        Log.d(TAG, "isChattingSessionAlive (line 71): ");
        return super.isChattingSessionAlive();
    }

    /**
     * Fills the screen from stored preferences first, then asks the service for the server's alarm
     * setting; that reply arrives later as a MobileAlarmSettingEvent and may replace the push
     * toggles.
     */
    public void initView() {

        try {
            // If the package lookup fails, the version text stays as the layout set it.
            mTvCurrentVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        chat_on = GlobalSharedPreference.getPushChat(this) ? 1 : 0;
        noti_on = GlobalSharedPreference.getPushNotice(this) ? 1 : 0;
        preview_on = GlobalSharedPreference.getPreview(this) ? 1 : 0;

        mTbAlarmPushChat.setChecked(GlobalSharedPreference.getPushChat(this));
        mTbAlarmPushNotice.setChecked(GlobalSharedPreference.getPushNotice(this));
        // Sound and vibration have checked-change listeners, so if these calls change their state,
        // onSettingChangedAlarm runs and writes the same value back; the push toggles listen only
        // for clicks, so nothing is sent here.
        mTbAlarmSound.setChecked(GlobalSharedPreference.getAlarmSound(this));
        mTbAlarmVibration.setChecked(GlobalSharedPreference.getAlarmVibration(this));
        mTbAlarmPreview.setChecked(GlobalSharedPreference.getPreview(this));

        if (isBound()) {
            mChattingService.requestGetMobileAlarmSetting(2);
        } else {
            Log.w(TAG, "initView() : NOT BOUND");
            mRetryRequestGetMobileAlarmSetting = true;
        }

        // The version title is tinted blue when the beta-feature flag is on.
        if (GlobalSharedPreference.isBetaFeatureOn(this)) {
            mTvVersionTitle.setTextColor(getResources().getColor(R.color.common_blue_bright));
        } else {
            mTvVersionTitle.setTextColor(getResources().getColor(R.color.common_list_content_text_color));
        }

        // Runs on the shared thread pool instead of the serial default executor, so it does not
        // wait behind other AsyncTasks.
        new CheckUpdateAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @OnClick(R.id.btn_update)
    public void onClickUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        startActivity(intent);
    }

    @OnClick(R.id.btn_logout)
    public void onClickLogout() {
        // The caller receives RESULT_OK with logout=true in its result callback and handles the
        // logout itself.
        setResult(Activity.RESULT_OK, new Intent().putExtra("logout", true));
        finish();
    }

    @OnClick(R.id.rl_connection_device)
    public void onClickConnectionDevice() {
        startActivity(new Intent(SettingActivity.this, ConnectionDeviceActivity.class));
    }

    /**
     * Called only on a user tap, not on setChecked, so toggles changed by the event handler do not
     * send again; tapping any of the three toggles sends all three current values.
     */
    @OnClick(value = {R.id.tb_alarm_push_chat, R.id.tb_alarm_push_notice, R.id.tb_alarm_preview})
    public void onSettingChangedPush(ToggleButton view) {
        // chat and notice flags are sent combined as a bit mask
        chat_on = mTbAlarmPushChat.isChecked() ? 1 : 0;
        // Notice uses value 2, so chat and notice both on send 1|2 = 3, notice alone sends 2, chat
        // alone sends 1, and both off send 0; preview goes as its own 0 or 1.
        noti_on = mTbAlarmPushNotice.isChecked() ? 2 : 0;
        preview_on = mTbAlarmPreview.isChecked() ? 1 : 0;

        if (isBound()) {
            // Stored preferences are not changed here; they are written only when a STATUS_SUCCESS
            // event comes back. When unbound, the toggle keeps its new state but nothing is sent.
            mChattingService.requestSetMobileAlarmSetting((chat_on | noti_on), 2, preview_on);
        } else {
            Log.w(TAG, "onSettingChangedPush() : NOT BOUND");
        }
    }

    @OnCheckedChanged(value = {R.id.tb_alarm_sound, R.id.tb_alarm_vibration})
    public void onSettingChangedAlarm(ToggleButton view) {
        // Sound and vibration are kept only in local preferences and are not sent to the service.
        boolean isChecked = view.isChecked();
        switch (view.getId()) {
            case R.id.tb_alarm_sound:
                GlobalSharedPreference.setAlarmSound(this, isChecked);
                break;
            case R.id.tb_alarm_vibration:
                GlobalSharedPreference.setAlarmVibration(this, isChecked);
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(MobileAlarmSettingEvent updateMobileAlarmSettingEvent) {
        // STATUS_SUCCESS confirms the values last sent. The other four statuses carry the server's
        // push state, which replaces both the stored flags and the toggles. Any other status is
        // ignored.
        switch (updateMobileAlarmSettingEvent.getStatus()) {
            case MobileAlarmSettingEvent.STATUS_SUCCESS:
                // the server accepted the values sent last; store them
                boolean isPushChat = chat_on != 0;
                // noti_on may be 1 (from initView) or 2 (from a tap); both count as on.
                boolean isPushNoti = noti_on != 0;
                boolean isPreviewChat = preview_on != 0;

                GlobalSharedPreference.setPushChat(this, isPushChat);
                GlobalSharedPreference.setPushNotice(this, isPushNoti);
                GlobalSharedPreference.setPreview(this, isPreviewChat);

                // The toggles are changed only when they differ. Because the push toggles listen
                // for clicks only, setChecked here does not send anything back to the service.
                if (isPushChat != mTbAlarmPushChat.isChecked()) {
                    mTbAlarmPushChat.setChecked(isPushChat);
                }
                if (isPushNoti != mTbAlarmPushNotice.isChecked()) {
                    mTbAlarmPushNotice.setChecked(isPushNoti);
                }
                if (isPreviewChat != mTbAlarmPreview.isChecked()) {
                    mTbAlarmPreview.setChecked(isPreviewChat);
                }

                DialogManager.showSimpleToast(this, this.getString(R.string.setting_modify_alarm_success));

                break;
            case MobileAlarmSettingEvent.STATUS_ALL_OFF:
                setAllPushOff();
                setPreview(updateMobileAlarmSettingEvent);

                break;
            case MobileAlarmSettingEvent.STATUS_NOTI:
                setNotiPushOn();
                setPreview(updateMobileAlarmSettingEvent);

                break;
            case MobileAlarmSettingEvent.STATUS_CHAT:
                setChatPushOn();
                setPreview(updateMobileAlarmSettingEvent);

                break;
            case MobileAlarmSettingEvent.STATUS_ALL:
               setAllPushOn();
               setPreview(updateMobileAlarmSettingEvent);

                break;
        }
    }

    /**
     * A preview value of 1 turns the toggle on and any other value turns it off; the stored
     * preview preference is not changed here.
     */
    private void setPreview(MobileAlarmSettingEvent updateMobileAlarmSettingEvent) {
        int isPreview = updateMobileAlarmSettingEvent.getPreview();
        mTbAlarmPreview.setChecked(isPreview == 1);
    }

    /**
     * Each of these four helpers sets the stored chat and notice flags and their toggles to the
     * same pair of values.
     */
    private void setAllPushOn() {
        GlobalSharedPreference.setPushChat(this, true);
        GlobalSharedPreference.setPushNotice(this, true);
        mTbAlarmPushChat.setChecked(true);
        mTbAlarmPushNotice.setChecked(true);
    }

    private void setAllPushOff() {
        GlobalSharedPreference.setPushChat(this, false);
        GlobalSharedPreference.setPushNotice(this, false);
        mTbAlarmPushChat.setChecked(false);
        mTbAlarmPushNotice.setChecked(false);
    }

    private void setNotiPushOn() {
        GlobalSharedPreference.setPushChat(this, false);
        GlobalSharedPreference.setPushNotice(this, true);
        mTbAlarmPushChat.setChecked(false);
        mTbAlarmPushNotice.setChecked(true);
    }

    private void setChatPushOn() {
        GlobalSharedPreference.setPushChat(this, true);
        GlobalSharedPreference.setPushNotice(this, false);
        mTbAlarmPushChat.setChecked(true);
        mTbAlarmPushNotice.setChecked(false);
    }

    /**
     * Fetches the server's version data off the main thread; onPostExecute then runs on the UI
     * thread, where it may show the update button.
     */
    class CheckUpdateAsyncTask extends AsyncTask<Void, Void, AppVersionData> {
        @Override
        protected AppVersionData doInBackground(Void... params) {

            return ChatHttpClientUtils.getClientVersion();
        }

        @Override
        protected void onPostExecute(AppVersionData clientVersion) {
            // On a null result updateUrl stays unset and the button keeps its layout visibility.
            if (clientVersion != null) {
                try {
                    String serverVersion = clientVersion.getVersion();
                    updateUrl = clientVersion.getUrl();
                    String appVersionName = GlobalApplication.INSTANCE.getPackageManager().getPackageInfo(GlobalApplication.INSTANCE.getPackageName(), 0).versionName;

                    // Each dot-separated part is compared as an integer, a missing part counting
                    // as zero. For example, "1.2.3" and "1.2.4" differ in the last part, so the
                    // button is shown.
                    String[] sParts = serverVersion.split("\\.");
                    String[] aParts = appVersionName.split("\\.");

                    int cmp = 0;
                    // The loop stops at the first part that differs. For example, app "1.10"
                    // against server "1.9" gives 10 > 9, so cmp = 1 and the button stays hidden;
                    // "2.0" against "2" compares as equal.
                    for (int i = 0; cmp == 0 && i < Math.max(sParts.length, aParts.length); i++) {
                        int sVersion = i < sParts.length ? Integer.parseInt(sParts[i]) : 0;
                        int aVersion = i < aParts.length ? Integer.parseInt(aParts[i]) : 0;
                        cmp = aVersion < sVersion ? -1 : (aVersion > sVersion ? 1 : 0);
                    }

                    // The button is only ever made visible here, never hidden.
                    if (cmp < 0) {
                        mBtnUpdate.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    // A part that is not a plain integer, such as "1.2-beta", makes parseInt
                    // throw; it is caught here and the button is not shown.
                    e.printStackTrace();
                }
            }
        }
    }
}
