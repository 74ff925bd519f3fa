/*
 * Copies the rotation animator's value, -90 to 270 degrees, into the arc's start angle each frame,
 * turning the arc one full circle over a run.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.ValueAnimator;

public final class PercentRotationListener implements ValueAnimator.AnimatorUpdateListener {
    final PercentProgressView view;

    public PercentRotationListener(PercentProgressView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        view.rotation = (float) valueAnimator.getAnimatedValue();
        //this point we need to call invalidate to refresh view
        view.invalidate();
    }
}
