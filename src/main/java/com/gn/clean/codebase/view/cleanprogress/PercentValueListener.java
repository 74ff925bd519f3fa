/*
 * Each frame, stores the animated percent and its whole-number text, then re-centres the number,
 * because its width changes as digits are added.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.ValueAnimator;

public final class PercentValueListener implements ValueAnimator.AnimatorUpdateListener {
    final PercentProgressView view;

    public PercentValueListener(PercentProgressView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        view.percent = (float) valueAnimator.getAnimatedValue();
        // The cast truncates, so 99.7 shows as 99.
        view.percentText = "" + (int) view.percent;
        view.textWidth = view.textPaint.measureText(view.percentText, 0, view.percentText.length());
        view.textX = view.getPaddingLeft() + (view.diameter - view.textWidth) / 2;
        view.invalidate();
    }
}
