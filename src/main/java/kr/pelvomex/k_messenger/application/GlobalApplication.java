/*
 * Sets up process-wide state at startup: the app publishes itself in a static field, records the
 * screen size, initializes the image loader and resets the badge on first launch.
 * attachBaseContext runs before onCreate, so MultiDex is installed before any of this code
 * executes.
 */
package kr.pelvomex.k_messenger.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import kr.pelvomex.k_messenger.notification.CoolchatNotiManager;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;

public class GlobalApplication extends Application {
    private static final String TAG = "GlobalApplication";
    public static GlobalApplication INSTANCE;

    public static int SCREEN_WIDTH_PIXEL;
    public static int SCREEN_HEIGHT_PIXEL;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the later steps, and LocalDataManager.getMyPresence, can reach a
        // Context through INSTANCE.
        INSTANCE = this;

        this.calculateScreenDimension();
        ImageLoaderService.getInstance().initImageLoader();
        initAppInfo();
    }

    /**
     * 멀티 덱스 적용을 위한 메소드
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.v(TAG, "onTerminate()");
    }

    private void calculateScreenDimension() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point(0, 0);
        // Measured once at startup in the orientation of that moment; rotating the screen later
        // does not update these fields.
        display.getSize(size);
        SCREEN_WIDTH_PIXEL = size.x;
        SCREEN_HEIGHT_PIXEL = size.y;
    }

    private void initAppInfo() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag reads true when it was never saved, so only the first launch resets the badge;
        // apply() writes false asynchronously.
        if(pref.getBoolean("isFirst", true)) {
            CoolchatNotiManager.getInstance().updateBadge(this, 0, false);    //뱃지 = 0
            pref.edit().putBoolean("isFirst", false).apply();
        }

    }
}
