/*
 * Grows the ring of a DeepCleanProgressView. Each frame sets the ring and arc stroke widths from
 * the animated value and rebuilds arcBounds so the arc sits on the ring stroke, whose inner edge
 * stays at diameter/2 - thickness while it widens outward.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.ValueAnimator;
import android.graphics.RectF;

public final class ThicknessListener implements ValueAnimator.AnimatorUpdateListener {
    final DeepCleanProgressView view;

    public ThicknessListener(DeepCleanProgressView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        view.ringWidth = (float) valueAnimator.getAnimatedValue();
        view.ringPaint.setStrokeWidth(view.ringWidth);
        view.circularPaint.setStrokeWidth(view.ringWidth);

        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        if (view.arcBounds == null) {
            view.arcBounds = new RectF();
        }

        // At full width the arc's stroke centreline sits thickness/2 inside the padded edge: with
        // padding 10 and thickness 20, left is 20.
        view.arcBounds.left = paddingLeft + view.thickness - view.ringWidth / 2;
        view.arcBounds.top = paddingTop + view.thickness - view.ringWidth / 2;
        view.arcBounds.right = paddingLeft + view.diameter - view.thickness + view.ringWidth / 2;
        view.arcBounds.bottom = paddingTop + view.diameter - view.thickness + view.ringWidth / 2;
        view.invalidate();
    }
}
