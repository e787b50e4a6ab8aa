/*
 * Shows a loading dialog with a spinning image, a message line and a percentage line. The
 * constructor applies the transparent style, sets the layout and looks up the views, so the
 * setters work before or after show(). show() restarts the spin and skips opening the window for a
 * finishing activity. A back press closes the dialog either way.
 */
package kr.pelvomex.k_messenger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import kr.pelvomex.k_messenger.R;

public class CustomProgressDialog extends Dialog {

    private Context mContext;
    private ImageView mIvProgress;
    private TextView mTvMessage;
    private TextView mTvPercent;//퍼센트 표시

    public CustomProgressDialog(Context context) {
        super(context, R.style.TransparentProgressDialog);
        // Kept so show() can check whether the dialog belongs to an activity that is already
        // finishing.
        mContext = context;

        setContentView(R.layout.layout_custom_progress_dialog);
        initViews();
    }

    /** 뷰의 구성 요소 초기화 */
    private void initViews() {
        mIvProgress = (ImageView) findViewById(R.id.iv_progress);
        mTvMessage = (TextView) findViewById(R.id.tv_body_message);
        // The prompt_loading text stays until setMessage replaces it.
        mTvMessage.setText(mContext.getString(R.string.prompt_loading));
        mTvPercent = (TextView) findViewById(R.id.tv_percentage);
    }

    /** 다이얼로그에 메시지를 설정 */
    public void setMessage(String message) {
        mTvMessage.setText(message);
    }

    /**
     * 다이얼로그에 퍼센트 표시
     * %) 출력을 희망한다면 params 뒤에 %) 문자열을 붙여줍니다.
     * */
    public void setPercentage(String param) {
        mTvPercent.setText(param);
    }

    /** 다이얼로그 show() overriding */
    @Override
    public void show() {
        // The image makes one full turn about its own centre every 3000 ms at constant speed,
        // repeating forever.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(3000);
        mIvProgress.setAnimation(animation);
        mIvProgress.startAnimation(animation);

        // Opening a window for an activity that is finishing would fail, so the window is skipped
        // then. The spin has still been started.
        if( ! (mContext instanceof Activity && ((Activity) mContext).isFinishing()))
            super.show();
    }

    /** 다이얼로그 onBackPressed() overriding */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dialog's own back handling cancels only a cancelable dialog, so this call closes it in
        // both cases.
        cancel();
    }
}
