package kr.pelvomex.k_messenger.util;

import kr.pelvomex.k_messenger.application.GlobalApplication;

/**
 * Device state for callers that hold no Context.
 */
public class DeviceStatusUtil {

    public static boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable(GlobalApplication.INSTANCE);
    }
}
