/*
 * Grows the ring of a PercentProgressView during a run. Each frame sets the ring and arc stroke
 * widths, fades the number in with the width, and rebuilds arcBounds so the arc lies on the ring
 * stroke.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.ValueAnimator;
import android.graphics.RectF;

public final class PercentRingWidthListener implements ValueAnimator.AnimatorUpdateListener {
    final PercentProgressView view;

    public PercentRingWidthListener(PercentProgressView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        view.ringWidth = (float) valueAnimator.getAnimatedValue();
        view.ringPaint.setStrokeWidth(view.ringWidth);
        view.circularPaint.setStrokeWidth(view.ringWidth);

        view.textPaint.setAlpha((int) (view.ringWidth * 255 / view.thickness));

        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        if (view.arcBounds == null) {
            view.arcBounds = new RectF();
        }

        // With padding 10 at the left, 0 at the top, thickness 20, diameter 200 and ringWidth 10,
        // the bounds are 25,15 to 195,185: radius 85 around 110,100, the same centre and radius as
        // the ring circle.
        view.arcBounds.left = paddingLeft + view.thickness - view.ringWidth / 2;
        view.arcBounds.top = paddingTop + view.thickness - view.ringWidth / 2;
        view.arcBounds.right = paddingLeft + view.diameter - view.thickness + view.ringWidth / 2;
        view.arcBounds.bottom = paddingTop + view.diameter - view.thickness + view.ringWidth / 2;
        view.invalidate();
    }
}
