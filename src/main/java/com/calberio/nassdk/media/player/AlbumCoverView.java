/*
 * The cover turns through a "rotation" ObjectAnimator that plays one turn every 20 seconds at
 * constant speed and repeats without end. pause() cancels and drops the animator, and start()
 * builds a new one from the current angle.
 */
package com.calberio.nassdk.media.player;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * The album cover on the playing screen: it turns slowly while music plays. pause() stops it
 * where it is and start() turns on from there.
 */
public class AlbumCoverView extends ImageView {

    private static final long TURN_MILLIS = 20000;

    private ObjectAnimator animator;

    public AlbumCoverView(Context context) {
        super(context);
    }

    public AlbumCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        if (isTurning()) {
            return;
        }
        // Taking the angle modulo 360 keeps it small across pauses. For example, a cover paused at
        // 725° starts again at 5° and animates from 5° to 365°.
        float from = getRotation() % 360;
        animator = ObjectAnimator.ofFloat(this, "rotation", from, from + 360);
        animator.setDuration(TURN_MILLIS);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    /**
     * cancel leaves the view at the angle it last set, which start() then reads.
     */
    public void pause() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public boolean isTurning() {
        return animator != null && animator.isRunning();
    }

    /**
     * Pausing on detach stops the endless animator from running for a view that is no longer
     * shown.
     */
    @Override
    protected void onDetachedFromWindow() {
        pause();
        super.onDetachedFromWindow();
    }
}
