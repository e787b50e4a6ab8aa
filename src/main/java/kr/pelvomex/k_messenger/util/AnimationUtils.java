/*
 * Builds a short pulse animation that grows a view by 10% and shrinks it back, pivoting on the
 * view's center.
 */
package kr.pelvomex.k_messenger.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

public class AnimationUtils {

    private static final String TAG = AnimationUtils.class.getSimpleName();

    public static AnimationSet makeBubbleAnimation(Context context, View subject, long duration) {

        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());

        // The pivot is half the current size, e.g. a 200x80 view pivots at (100, 40); a null view
        // pivots at its top-left corner.
        int width = (subject == null) ? 0 : subject.getWidth() / 2;
        int height = (subject == null) ? 0 : subject.getHeight() / 2;

        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.1f, 1, 1.1f, width, height);
        // One repeat in REVERSE mode plays forward then back, so the pulse lasts twice the
        // duration.
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setRepeatMode(Animation.REVERSE);

        set.addAnimation(scaleAnimation);

        return set;
    }

}
