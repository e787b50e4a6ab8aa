/*
 * Lists the user's currently connected devices in two sections, PC and mobile. Once the chatting
 * service is bound, it asks for the device list. The answer arrives as a ConnectionDeviceEvent on
 * the main thread, and only while the activity is resumed, since the bus registration lasts from
 * onResume to onPause. Each event rebuilds both sections from scratch and puts a none row in any
 * section left empty.
 */
package kr.pelvomex.k_messenger.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.event.Chat.ConnectionDeviceEvent;
import kr.pelvomex.k_messenger.model.response.Chat.ConnectionDevice;

public class ConnectionDeviceActivity extends BaseActionBarChattingActivity {

    /**
     * Type strings matched against ConnectionDevice.getType; a device of any other type is not
     * shown.
     */
    private static final String DEVICE_TYPE_PC = "PC";
    private static final String DEVICE_TYPE_ANDROID = "Android";
    private static final String DEVICE_TYPE_IOS = "iOS";
    /**
     * Appended to device names so mobile entries show their platform.
     */
    private final String DEVICE_NAME_POSTFIX_ANDROID = "(Android)";
    private final String DEVICE_NAME_POSTFIX_IOS = "(iOS)";

    @BindView(R.id.ll_connection_device_mobile_container)
    LinearLayout llMobileContainer;
    @BindView(R.id.ll_connection_device_pc_container)
    LinearLayout llPcContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the activity with saved state, it closes right away instead of
        // rebuilding the screen.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_connection_device);

        ButterKnife.bind(this);

        getSupportActionBar().setTitle(getString(R.string.setting_connection_device));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The isRegistered check keeps a repeated resume from registering the same subscriber
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onResumeWithServiceBinded() {
        // Runs once the service is bound, so the request has a service to go to.
        getConnectionDeviceInfo();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void getConnectionDeviceInfo() {
        // If the service is not bound, nothing is requested and the sections stay as they are.
        if(mBound)
            mChattingService.requestConnectionDevice();
    }

    private void addDeviceView(LinearLayout linearLayout, String deviceName) {
        // Each device gets its own inflated row holding a single text view.
        LinearLayout view = (LinearLayout) View.inflate(this, R.layout.layout_connection_device_item, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_connection_device_item);
        tv.setText(deviceName);
        linearLayout.addView(view);
    }

    public void onEventMainThread(ConnectionDeviceEvent connectionDeviceEvent) {
        List<ConnectionDevice> connectionDeviceList = connectionDeviceEvent.getConnectionDeviceList();
        // Clearing first keeps a repeated event from adding duplicate rows.
        llPcContainer.removeAllViews();
        llMobileContainer.removeAllViews();
        if (connectionDeviceList != null) {
            for (ConnectionDevice connectionDevice : connectionDeviceList) {
                switch (connectionDevice.getType()) {
                    case DEVICE_TYPE_PC:
                        addDeviceView(llPcContainer, connectionDevice.getName());
                        break;
                    case DEVICE_TYPE_ANDROID:
                        // An Android device whose session id equals this app's socket session id
                        // is marked as the current device; other Android devices get the (Android)
                        // suffix.
                        if (connectionDevice.getSid().equals(LocalDataManager.getMemSocketSessionId()))
                            addDeviceView(llMobileContainer, connectionDevice.getName() + getString(R.string.current_using_device));
                        else
                            addDeviceView(llMobileContainer, connectionDevice.getName() + DEVICE_NAME_POSTFIX_ANDROID);
                        break;
                    case DEVICE_TYPE_IOS:
                        addDeviceView(llMobileContainer, connectionDevice.getName() + DEVICE_NAME_POSTFIX_IOS);
                        break;
                }
            }
        }

        // An empty section, whether there were no devices of that kind or the list was null, shows
        // a single none row.
        if (llPcContainer.getChildCount() == 0)
            addDeviceView(llPcContainer, getString(R.string.setting_connection_device_none));
        if (llMobileContainer.getChildCount() == 0)
            addDeviceView(llMobileContainer, getString(R.string.setting_connection_device_none));
    }
}
