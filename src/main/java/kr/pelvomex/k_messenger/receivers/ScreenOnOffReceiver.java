package kr.pelvomex.k_messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by MainActivity for Intent.ACTION_SCREEN_OFF while it lives. The code gives it no
 * work beyond noting the screen state: the screens that react to the screen going off
 * (ChatPushDialog) listen for it themselves.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenOnOffReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
    }
}
