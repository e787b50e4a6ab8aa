package kr.pelvomex.k_messenger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kr.pelvomex.k_messenger.application.GlobalApplication;

/**
 * State of the device's active network.
 */
public class NetworkUtil {

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The ConnectivityManager.TYPE_* of the active network (e.g. TYPE_WIFI), or -1 without one.
     */
    public static int getCurrentNetworkType() {
        NetworkInfo activeNetwork = getActiveNetworkInfo(GlobalApplication.INSTANCE);
        return activeNetwork == null ? -1 : activeNetwork.getType();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
