/*
 * Each frame, stores the animated progress in a DeepCleanProgressView and turns the arc's start
 * clockwise from 12 o'clock by 3.6 degrees per unit, so progress 25 puts it at 0.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.ValueAnimator;

public final class ProgressListener implements ValueAnimator.AnimatorUpdateListener {
    final DeepCleanProgressView view;

    public ProgressListener(DeepCleanProgressView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        view.progress = (float) valueAnimator.getAnimatedValue();
        view.startAngle = -90 + (view.progress * 360 / 100);
        view.invalidate();
    }
}
