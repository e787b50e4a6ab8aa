package kr.pelvomex.k_messenger.activity.swipeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The swipe-back screens (ProfileImageViewerActivity): a drag from a tracked edge past the
 * threshold finishes the screen, a short one slides back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until GlobalApplication compiles
public class SwipeBackActivityTest {

    public static class Screen extends SwipeBackActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            setContentView(new TextView(this));
            getSwipeBackLayout().setEdgeTrackingEnabled(11); // as ProfileImageViewerActivity
        }
    }

    /** Drags from the left edge over the given share of the width, then lets go and settles. */
    private static Screen dragFromLeftEdge(float share) {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().visible().get();
        SwipeBackLayout layout = screen.getSwipeBackLayout();
        long t = SystemClock.uptimeMillis();
        float y = layout.getHeight() / 2f;
        float x = 1;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            x = 1 + i * share * layout.getWidth() / 20f;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // held still before letting go, so that only the distance counts
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 2010, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            layout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return screen;
    }

    @Test
    public void swipeFromTheEdgePastTheThresholdFinishesTheScreen() {
        assertTrue(dragFromLeftEdge(0.6f).isFinishing());
    }

    @Test
    public void shortSwipeSlidesBack() {
        Screen screen = dragFromLeftEdge(0.15f);
        assertFalse(screen.isFinishing());
        assertEquals(0, screen.getSwipeBackLayout().getChildAt(0).getLeft());
    }
}
