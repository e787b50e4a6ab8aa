package kr.pelvomex.k_messenger.ui.widget.adapter;

/**
 * Single callback; the int result is passed to the implementer as given.
 */
public interface OnFinish {
    /**
     * 액티비티를 종료할때 호출 할 인터페이스처리.
     */
    public void onFinish(int result);
}
