package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import kr.pelvomex.k_messenger.ui.view.CustomViewPager;

/**
 * The pager of the image viewer: a CustomViewPager whose pages are zoomable PhotoViews.
 */
public class ImageFileViewPager extends CustomViewPager {

    public ImageFileViewPager(Context context) {
        super(context);
    }

    public ImageFileViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // ViewPager loses track of a pointer when a PhotoView page takes a pinch-zoom gesture
            // ("pointerIndex out of range"); the page keeps the gesture.
            return false;
        }
    }
}
