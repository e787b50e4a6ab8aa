/*
 * The constructor wires a ViewDragHelper to DragCallback and tracks the left edge by default.
 * attachToActivity moves the window's content under this layout, so it needs the content already
 * set, which is why SwipeBackActivity calls it from onPostCreate. Touches go to the helper, which
 * captures the content only when a drag starts at an enabled edge. The callbacks clamp the
 * movement toward that edge, turn the offset into mScrollPercent and report it to the listeners.
 * On release the content settles fully off or back, with computeScroll driving the animation, and
 * reaching fully off finishes the activity.
 */
package kr.pelvomex.k_messenger.activity.swipeback;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content and lets it be dragged away from a tracked screen edge. Released past
 * the threshold (or flung), the content slides off and the activity finishes; otherwise it slides
 * back.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
    public static final int EDGE_RIGHT = ViewDragHelper.EDGE_RIGHT;
    public static final int EDGE_BOTTOM = ViewDragHelper.EDGE_BOTTOM;
    public static final int EDGE_ALL = EDGE_LEFT | EDGE_RIGHT | EDGE_BOTTOM;

    public static final int STATE_IDLE = ViewDragHelper.STATE_IDLE;
    public static final int STATE_DRAGGING = ViewDragHelper.STATE_DRAGGING;
    public static final int STATE_SETTLING = ViewDragHelper.STATE_SETTLING;

    /** Share of the width (or height) past which a released drag finishes the activity. */
    private static final float SCROLL_THRESHOLD = 0.3f;
    private static final int MIN_FLING_VELOCITY = 400; // dp per second

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();
    }

    private final ViewDragHelper mDragHelper;
    private final List<SwipeListener> mListeners = new ArrayList<>();
    private Activity mActivity;
    private View mContentView;
    private int mEdgeFlags;
    /**
     * The edge of the current gesture, which picks the clamping axis, the percent's denominator
     * and the release target.
     */
    private int mTrackingEdge;
    /**
     * Fraction of the content moved off, from 0 to 1.
     */
    private float mScrollPercent;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
        // The dp/s constant becomes pixels, so at density 2 the minimum is 800 px/s;
        // ViewDragHelper reports slower releases as velocity 0.
        mDragHelper.setMinVelocity(MIN_FLING_VELOCITY * getResources().getDisplayMetrics().density);
        setEdgeTrackingEnabled(EDGE_LEFT);
    }

    /**
     * Which edges start a swipe: EDGE_LEFT, EDGE_RIGHT, EDGE_BOTTOM or a combination.
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
        mDragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Moves the activity's content from the window's decor view into this layout.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child is the window's content root. Once it sits inside this layout,
        // every touch on the content passes through here first.
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        mContentView = content;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once the helper intercepts, the children stop getting the gesture.
        return mDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, and the helper needs those
        // moves after the down.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each call advances one frame of the settle. Redrawing calls computeScroll again until
        // settling ends.
        if (mDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        private boolean mOverThreshold;

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Edges are tried in the order left, right, bottom, and the first enabled, touched one
            // wins. Listeners get onEdgeTouch even when the touched child is not the content.
            for (int edge : new int[]{EDGE_LEFT, EDGE_RIGHT, EDGE_BOTTOM}) {
                if ((mEdgeFlags & edge) != 0 && mDragHelper.isEdgeTouched(edge, pointerId)) {
                    mTrackingEdge = edge;
                    mOverThreshold = false;
                    for (SwipeListener listener : mListeners) {
                        listener.onEdgeTouch(edge);
                    }
                    return child == mContentView;
                }
            }
            return false;
        }

        /**
         * The edge is known from the touch-down: a drag that the content's own touch handling (a
         * zoomable image) passes up to this layout is clamped to it before it can be captured.
         */
        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            for (int edge : new int[]{EDGE_LEFT, EDGE_RIGHT, EDGE_BOTTOM}) {
                if ((edgeFlags & edge) != 0) {
                    mTrackingEdge = edge;
                    return;
                }
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A range of 0 keeps the helper from starting a drag on that axis.
            return (mEdgeFlags & (EDGE_LEFT | EDGE_RIGHT)) != 0 ? getWidth() : 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return (mEdgeFlags & EDGE_BOTTOM) != 0 ? getHeight() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (mTrackingEdge == EDGE_LEFT) {
                // Example for a width of 1080: left stays within 0..1080, and dragging back past
                // the start pins it at 0.
                return Math.min(child.getWidth(), Math.max(left, 0));
            } else if (mTrackingEdge == EDGE_RIGHT) {
                return Math.min(0, Math.max(left, -child.getWidth()));
            }
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // A bottom swipe moves the content up only, between -height and 0. Any other edge
            // keeps it vertically at 0.
            return mTrackingEdge == EDGE_BOTTOM ? Math.min(0, Math.max(top, -child.getHeight())) : 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Example: left 324 on width 1080 gives 0.3, which is exactly the threshold.
            mScrollPercent = mTrackingEdge == EDGE_BOTTOM
                    ? Math.abs((float) top / changedView.getHeight())
                    : Math.abs((float) left / changedView.getWidth());
            invalidate();
            // Threshold alerts come only while the finger drags, not while settling. They fire
            // once per upward crossing, and mOverThreshold rearms when the drag drops back under.
            if (mDragHelper.getViewDragState() == STATE_DRAGGING) {
                boolean over = mScrollPercent >= SCROLL_THRESHOLD;
                if (over && !mOverThreshold) {
                    for (SwipeListener listener : mListeners) {
                        listener.onScrollOverThreshold();
                    }
                }
                mOverThreshold = over;
            }
            for (SwipeListener listener : mListeners) {
                listener.onScrollStateChange(mDragHelper.getViewDragState(), mScrollPercent);
            }
            // The settle keeps calling this at 1, so isFinishing stops a repeated finish. The zero
            // transition avoids animating a screen that has already slid away.
            if (mScrollPercent >= 1 && mActivity != null && !mActivity.isFinishing()) {
                mActivity.finish();
                mActivity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = releasedChild.getWidth();
            int height = releasedChild.getHeight();
            int left = 0;
            int top = 0;
            if (mTrackingEdge == EDGE_LEFT) {
                // A rightward fling always leaves, and any leftward velocity returns. With zero
                // velocity the percent must exceed 0.3, so a release at 400 of 1080 (0.37) leaves,
                // while exactly 0.3 slides back.
                left = xvel > 0 || (xvel == 0 && mScrollPercent > SCROLL_THRESHOLD) ? width : 0;
            } else if (mTrackingEdge == EDGE_RIGHT) {
                left = xvel < 0 || (xvel == 0 && mScrollPercent > SCROLL_THRESHOLD) ? -width : 0;
            } else if (mTrackingEdge == EDGE_BOTTOM) {
                // Upward velocity is negative here, so yvel < 0 is a fling away from the bottom
                // edge.
                top = yvel < 0 || (yvel == 0 && mScrollPercent > SCROLL_THRESHOLD) ? -height : 0;
            }
            mDragHelper.settleCapturedViewAt(left, top);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Listeners also hear each change among idle, dragging and settling, with the current
            // percent.
            for (SwipeListener listener : mListeners) {
                listener.onScrollStateChange(state, mScrollPercent);
            }
        }
    }
}
