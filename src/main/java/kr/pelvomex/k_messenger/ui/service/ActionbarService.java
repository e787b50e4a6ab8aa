/*
 * Provides static helpers that put a custom title view into an activity's action bar and show or
 * hide its indicator. setActionbar stores the activity in a shared static field. The single shared
 * click listener reads that field, so a title click goes back on whichever activity called
 * setActionbar last.
 */
package kr.pelvomex.k_messenger.ui.service;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.application.GlobalApplication;

public class ActionbarService {

    static Activity mActivity;

    static android.view.View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.onBackPressed();
        }
    };

    public static void refreshIndicator(MainActivity activity) {

        activity.refreshViewpager();
    }

    /**
     * Shows or hides the view with id indicator. Hiding uses GONE, so the view also gives up its
     * space.
     */
    public static void setIndicator(AppCompatActivity activity, boolean setVisible) {
        if (setVisible) {
            activity.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.indicator).setVisibility(View.GONE);
        }
    }

    public static void setActionbar(AppCompatActivity activity, String title, boolean hideIndicator) {

        mActivity = activity;

        View customTitle = getCustomActionbarTitleView(title, hideIndicator);

        activity.getSupportActionBar().setCustomView(customTitle);
        // Rebuilds the options menu to match the new bar.
        activity.supportInvalidateOptionsMenu();
    }

    private static View getCustomActionbarTitleView(String profileTitle, boolean hideIndicator) {

        // The title view is inflated from the application context rather than from the activity.
        LayoutInflater inflater = LayoutInflater.from(GlobalApplication.INSTANCE);
        View v = inflater.inflate(R.layout.actionbar_custom_title, null);

        TextView tvTitle = (TextView) v.findViewById(R.id.tv_custom_actionbar_title);
        ImageView imageView = (ImageView) v.findViewById(R.id.iv_custom_actionbar_indicator);

        // 인디케이터를 표시하면 타이틀 클릭 시 뒤로 가기
        if (!hideIndicator) {
            imageView.setVisibility(View.VISIBLE);
            v.setOnClickListener(onClickListener);
        }

        tvTitle.setText(profileTitle);

        return v;
    }

}
