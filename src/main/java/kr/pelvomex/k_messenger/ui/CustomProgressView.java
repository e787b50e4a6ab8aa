/*
 * Provides an in-layout version of the progress dialog. This LinearLayout holds the inflated
 * progress layout as its one child and shows or hides itself through its visibility instead of a
 * window. Each constructor inflates the same layout, so the views exist whether the view is built
 * in code or from XML. show() makes it visible and starts the spin, dismiss() hides it with GONE,
 * and isShowing() reads the visibility back.
 */
package kr.pelvomex.k_messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.pelvomex.k_messenger.R;

/**
 * 다이얼로그 대신 레이아웃의 서브 뷰로 사용하는 프로그레스 뷰
 * */
public class CustomProgressView extends LinearLayout {

    private static final String TAG = "CustomProgressView";

    private ImageView mIvProgress;
    private TextView mTvMessage;
    private TextView mTvPercent;//퍼센트 표시

    public CustomProgressView(Context context) {
        super(context);
        initViews();
    }

    public CustomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CustomProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /** 뷰의 구성 요소 초기화 */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without attaching so its own layout params apply, then it is
        // added explicitly as this view's single child.
        View progressView = inflater.inflate(R.layout.layout_custom_progress_view, this, false);
        mIvProgress = (ImageView)progressView.findViewById(R.id.iv_progress);
        mTvMessage = (TextView)progressView.findViewById(R.id.tv_body_message);
        // The prompt_loading text stays until setMessage replaces it.
        mTvMessage.setText(getContext().getString(R.string.prompt_loading));
        mTvPercent = (TextView) progressView.findViewById(R.id.tv_percentage);
        addView(progressView);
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
        // The text is shown exactly as passed, so any percent sign has to be added by the caller.
        mTvPercent.setText(param);
    }

    /**
     * 뷰를 표시하고 회전 애니메이션을 시작
     * */
    public void show() {
        setVisibility(VISIBLE);
        // This is the same spin as the dialog: a full turn about the centre every 3000 ms, linear,
        // repeating forever.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(3000);
        mIvProgress.setAnimation(animation);
        mIvProgress.startAnimation(animation);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        // Only VISIBLE counts as showing; INVISIBLE and GONE both return false.
        return getVisibility() == VISIBLE;
    }
}
