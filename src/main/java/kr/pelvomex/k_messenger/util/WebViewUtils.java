package kr.pelvomex.k_messenger.util;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Settings of the app's notice web views.
 */
public class WebViewUtils {

    /**
     * Turns on JavaScript, DOM storage and zoom, keeps every link inside the view, and has the
     * activity rebuild its menu after each page (the menu depends on the page shown).
     */
    public static void addSettings(final Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (activity != null && !activity.isFinishing()) {
                    activity.invalidateOptionsMenu();
                }
            }
        });
    }
}
