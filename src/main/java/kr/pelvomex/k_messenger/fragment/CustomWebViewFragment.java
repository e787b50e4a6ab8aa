/*
 * Shows a page in a WebView whose loading mode comes from the 'type' argument. The notice mode
 * POSTs credentials or a session id, and the service-notice mode loads by GET with the UI
 * language. newInstance stores url and type in the arguments, and the load paths read them back
 * from there. A connectivity receiver, registered in onCreateView and removed in onDestroyView,
 * swaps the WebView for an error container and reloads when the network returns. mUrl records the
 * start URL of the last load, which lets the options menu and back handling tell whether the user
 * has navigated away from it.
 */
package kr.pelvomex.k_messenger.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.application.CoolchatIntent;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.util.CommonUtils;
import kr.pelvomex.k_messenger.util.NetworkUtil;
import kr.pelvomex.k_messenger.util.WebViewUtils;

public class CustomWebViewFragment extends Fragment implements Backable{
  private static final String TAG = "CustomWebViewFragment";

  @BindView(R.id.wv) WebView wv;
  @BindView(R.id.ll_wv_error_container) LinearLayout wvErrorContainer;

  /**
   * Null until a load method runs, and the menu and back handling treat null as meaning nothing
   * has been loaded yet.
   */
  private String mUrl = null;

  /**
   * Arguments survive recreation of the fragment, so the loads read url and type from them instead
   * of from fields.
   */
  public static CustomWebViewFragment newInstance(String url, int type) {
    Bundle args = new Bundle();
    args.putString("url",url);
    args.putInt("type",type);
    CustomWebViewFragment fragment = new CustomWebViewFragment();
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates with a null parent, so no container layout params are applied to the root.
    View result = inflater.inflate(R.layout.fragment_group_notice, null, false);
    ButterKnife.bind(this, result);
    WebViewUtils.addSettings(getActivity(), wv);
    IntentFilter mNetworkStateIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    try {
      // If registration throws, the failure is only printed and the view is still returned.
      getActivity().registerReceiver(mConnectionReceiver, mNetworkStateIntentFilter);
    } catch (Exception e){
      e.printStackTrace();
    }
    return result;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    try {
      // Wrapped because unregisterReceiver throws IllegalArgumentException for a receiver that was
      // never registered, for example when registration failed in onCreateView.
      getActivity().unregisterReceiver(mConnectionReceiver);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if(action == null) {
        Log.e(TAG, "mConnectionReceiver : onReceive() : action is null");
        return;
      }

      if(action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
        // Every connectivity broadcast re-checks availability through NetworkUtil instead of
        // reading the intent extras.
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
        handleNetworkStateChanged(isNetworkAvailable);
      }
    }
  };

  private void handleNetworkStateChanged(boolean isNetworkAvailable) {
    // Returns without acting if either view is null, for example after onDestroy has nulled wv.
    if(wv == null || wvErrorContainer == null) {
      Log.e(TAG, "handleNetworkStateChanged() : nullpointerException");
      return;
    }

    // Regaining the network reloads from scratch through the type switch, while losing it only
    // hides the WebView and leaves its content in place.
    if(isNetworkAvailable) {
      wv.setVisibility(View.VISIBLE);
      wvErrorContainer.setVisibility(View.GONE);
      loadWebViewWithPostData();
    } else {
      wv.setVisibility(View.GONE);
      wvErrorContainer.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // On restore from saved state, this method loads nothing and leaves the view visibility as it
    // was inflated.
    if (savedInstanceState != null) {
      // 화면 변경 이후, 복원됨
      return;
    }
    // The load starts before the network check, and when the network is up,
    // handleNetworkStateChanged starts another load through the same type switch.
    loadWebViewWithPostData();

    boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(getActivity());
    handleNetworkStateChanged(isNetworkAvailable);
  }

  /**
   * 공지사항서버 Client와 연계하여 직접 URL을 구성하는 경우
   */
  private void loadNoticeServer() {
    // Session cookies are removed before each notice load, so the POST goes out without earlier
    // session cookies.
    clearCookie(); // Cookie Clear

    String postData = null;
    Log.d(TAG, "loadNoticeServer (line 85): ======================== [ 공지사항 WebView ] ========================");
    // The language code from the device locale, for example "ko", is sent as the lang field.
    String language = getResources().getConfiguration().locale.getLanguage();

    // The stored password is digested with the stored encrypt type before it is placed in the
    // body.
    String encryptedPassword = CommonUtils.getDigestString(GlobalSharedPreference.getEncryptType(getActivity()), GlobalSharedPreference.getPassword(getActivity()));

    // With no socket session id (null or empty), the body carries the user key, enterprise id,
    // digested password and language. Otherwise it carries the enterprise id, session id and
    // language, with no password.
    if (Strings.isNullOrEmpty(LocalDataManager.getMemSocketSessionId())) {
      // ID 로 공지사항 인증
      Log.d(TAG, "onViewCreated (line 79): ID 로 공지사항 인증");
      postData = String.format(
              "MemberIdentity=" + GlobalSharedPreference.getUserKey(getActivity()) + "&" +
                      "EnterpriseIdentity=" + GlobalSharedPreference.getEnterpriseId(getActivity()) + "&" +
                      "Passwd=" + encryptedPassword + "&" +
                      "lang=" + language);
    } else {
      // sId 로
      Log.d(TAG, "onViewCreated (line 85): sId 로 공지사항 인증");
      postData = String.format(
              "EnterpriseIdentity=" + GlobalSharedPreference.getEnterpriseId(getActivity()) + "&" +
                      "sId=" + LocalDataManager.getMemSocketSessionId() + "&" +
                      "lang=" + language);
    }

    // In this mode mUrl equals the raw url argument.
    mUrl = getArguments().getString("url");

    try {
      // UTF-8 is always supported in Java, so this catch is not expected to run.
      wv.postUrl(mUrl, postData.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    wv.requestFocus();
  }

  private void clearCookie() {
    // CookieManager is the process-wide instance, so the removal affects this WebView too, and
    // sync pushes it to storage.
    CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getActivity());
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookieManager.removeSessionCookie(); // 세션 쿠키 삭제
    cookieSyncMngr.sync();
  }

  /**
   * 서비스 공지사항 URL 접근하는 경우..
   */
  private void loadServiceNoticeServer() {
    Log.d(TAG, "loadServiceNoticeServer (line 114): ======================== [ 서비스 공지사항 WevView ] ========================");
    // Appends the language as a query parameter, so a url argument "notice" with a Korean locale
    // becomes "notice?lang=ko".
    mUrl = String.format("%s?lang=%s",
            getArguments().getString("url"),
            getResources().getConfiguration().locale.getLanguage());

    // A plain GET, and unlike the notice mode, cookies are not cleared first.
    wv.loadUrl(mUrl);
    wv.requestFocus();
  }

  /**
   * type 값에 따라 공지사항 또는 서비스 공지사항 로드
   */
  private void loadWebViewWithPostData() {
    // Without arguments no type is known, so nothing loads and mUrl keeps its previous value.
    if (getArguments() == null){
      return;
    }
    int viewType = getArguments().getInt("type");

    // A type that matches neither constant loads nothing.
    switch (viewType){
      case CoolchatIntent.WEBVIEW_TYPE_NOTICE:
        loadNoticeServer();
        break;
      case CoolchatIntent.WEBVIEW_TYPE_SERVICE_NOTICE:
        loadServiceNoticeServer();
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.webview_refresh,menu);
    MenuItem item = menu.findItem(R.id.action_btn_refresh_webview);
    MenuItem item2 = menu.findItem(R.id.action_btn_goto_list_webview);
    // Until a URL is known, both items keep their visibility from the menu resource. After that
    // exactly one is shown: refresh while on the start page, and go-to-list after navigating
    // elsewhere.
    if (wv != null && mUrl != null){
      String url = wv.getUrl();
      // For example, after following a link, wv.getUrl() differs from mUrl, so only go-to-list is
      // visible.
      if (url != null && url.equals(mUrl)){
        item.setVisible(true);
        item2.setVisible(false);
      } else {
        item2.setVisible(true);
        item.setVisible(false);
      }
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
      case R.id.action_btn_refresh_webview:
        if (wv != null){
          wv.reload();
        }
        break;
      case R.id.action_btn_goto_list_webview:
        if (wv != null){
          // Go-to-list reloads through the notice POST path, which also resets mUrl to the url
          // argument.
          loadNoticeServer();
        }
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A notice-type alert intent with a positive Id switches the host pager to the notice tab and
    // reloads the notice page.
    if (getActivity().getIntent().getIntExtra("alertType",0) == CoolchatIntent.EXTRA_ALERT_TYPE_NOTICE){
      int noticeId = getActivity().getIntent().getIntExtra("Id",0);
      if (noticeId > 0){
        ((MainActivity) getActivity()).getViewPager().setCurrentItem(MainActivity.TAB_INDEX_NOTICE, false);
        loadNoticeServer();
        // Removing Id makes this run once per intent, so later resumes see Id 0 and neither switch
        // tabs nor reload.
        getActivity().getIntent().removeExtra("Id");
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the WebView, then drops the reference so that the null checks in the menu, back and
    // network paths skip it.
    wv.destroy();
    wv = null;
  }

  @Override
  public boolean wantHandleBack() {
    // Returns false, leaving the back press to the host, before any load or after destroy.
    if (wv == null || mUrl == null){
      return false;
    }
    String url = wv.getUrl();
    // On the start page the back press is not consumed. Elsewhere the page is reloaded from
    // scratch instead of stepping back through WebView history, so even two links deep, one back
    // press returns to the start.
    if (url != null && url.equals(mUrl)){
      return false;
    } else {
      loadWebViewWithPostData();
      return true;
    }
  }

  /**
   * Reloads through the notice POST path, whatever the 'type' argument is.
   */
  public void refreshWebview(){
    loadNoticeServer();
  }
}
