/*
 * Shows a server notice as a dialog fragment that only its close button can dismiss. The title,
 * HTML body and notice key come from the bundle passed to newInstance, under "title", "content"
 * and "key". ButterKnife binds the views in onCreateView, and init fills them once the view
 * exists. When the not-today box is checked, closing records the notice key and the current time
 * in shared preferences before dismissing.
 */
package kr.pelvomex.k_messenger.ui.widget.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerNoticeDialog extends DialogFragment {

    private final String TAG = ServerNoticeDialog.class.getSimpleName();
    /**
     * Prefixed to the notice HTML so the WebView draws the content without default body margins.
     */
    private final String HTML_TAG_NO_PADDING = "<body style='margin:0;padding:0;'>";

    public static ServerNoticeDialog newInstance(Bundle bundle) {
        ServerNoticeDialog serverNoticeDialog = new ServerNoticeDialog();
        serverNoticeDialog.setArguments(bundle);

        return serverNoticeDialog;
    }

    @BindView(R.id.tv_server_notice_title)
    public TextView tvTitle;

    @BindView(R.id.wv_server_notice_body)
    public WebView wvBody;

    @BindView(R.id.cb_server_notice_not_today)
    public CheckBox cbNotToday;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_server_notice, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    private void init() {
        // The title feature is requested here, in onViewCreated, before the dialog window gets its
        // content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // With both settings off, neither the back key nor a tap outside closes the notice; only
        // the close button does.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);

        String title = getArguments().getString("title", "");
        String content = getArguments().getString("content", "");

        tvTitle.setText(title);

        WebSettings settings = wvBody.getSettings();
        settings.setJavaScriptEnabled(true);

        // Empty base and history URLs are passed, and the content is appended after the body tag
        // as given.
        wvBody.loadDataWithBaseURL("", HTML_TAG_NO_PADDING + content, "text/html", "UTF-8", "");
    }

    @OnClick(R.id.btn_server_notice_close)
    public void onClickClose() {
        // The saved value is a JSON object holding the notice key and the current time in
        // milliseconds, e.g. {"key":7,"date":...}. The key falls back to 0 when the arguments lack
        // it. Time comes from Joda's DateTimeUtils, so a fixed clock set there applies here too.
        // If the box is unchecked, nothing is written.
        if (cbNotToday.isChecked()) {
            long dateTime = DateTimeUtils.currentTimeMillis();
            long key = getArguments().getLong("key", 0);

            JSONObject serverNoticeDateJSONObject = new JSONObject();
            try {
                serverNoticeDateJSONObject.put("key", key);
                serverNoticeDateJSONObject.put("date", dateTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            GlobalSharedPreference.setServerNoticeCheckedDate(getActivity(), serverNoticeDateJSONObject.toString());
        }

        dismiss();
    }
}
