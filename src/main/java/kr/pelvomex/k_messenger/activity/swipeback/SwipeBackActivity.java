package kr.pelvomex.k_messenger.activity.swipeback;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity that finishes when its screen is swiped away from an edge (left by default; see
 * SwipeBackLayout.setEdgeTrackingEnabled). Its theme should be translucent so that the screen
 * below shows while swiping.
 */
public class SwipeBackActivity extends AppCompatActivity {
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mSwipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }
}
