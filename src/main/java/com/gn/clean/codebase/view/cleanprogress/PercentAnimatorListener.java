/*
 * Ends a percent run with a closing stage. When PercentProgressView's percent animator finishes
 * normally, it puts a shrink animator in the view's shrinkAnimator field, which narrows the ring
 * from thickness to 0 and fades the number with it, the reverse of PercentRingWidthListener's
 * grow.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;

/**
 * Listens to the percent animation. It relays its start to the view's listener. At its end it runs
 * a shrink animation, after which the view's listener gets onEnd. A cancelled percent animation
 * runs no shrink.
 */
public final class PercentAnimatorListener implements Animator.AnimatorListener {
    final PercentProgressView view;
    /**
     * Set by onAnimationCancel and never cleared. RippleBackground.resetAndStart attaches a new
     * listener to each run, so the flag covers one run only.
     */
    private boolean cancelled;

    public PercentAnimatorListener(PercentProgressView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        if (view.listener != null) {
            view.listener.onStart();
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Animator.cancel() also delivers onAnimationEnd, after onAnimationCancel.
        if (cancelled) {
            return;
        }
        // Reuses the field that held the grow animator, so PercentProgressView.clearAnimation
        // cancels whichever of the two is current.
        view.shrinkAnimator = ValueAnimator.ofFloat(view.thickness, 0.0f);
        view.shrinkAnimator.setDuration(300);
        view.shrinkAnimator.setInterpolator(new AccelerateInterpolator());
        view.shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                view.ringWidth = (float) valueAnimator.getAnimatedValue();
                view.ringPaint.setStrokeWidth(view.ringWidth);
                view.circularPaint.setStrokeWidth(view.ringWidth);
                // Text alpha follows the width's share of thickness: ringWidth 10 of thickness 20
                // gives 127, and it reaches 0 at the end.
                view.textPaint.setAlpha((int) (view.ringWidth * 255 / view.thickness));

                int paddingLeft = view.getPaddingLeft();
                int paddingTop = view.getPaddingTop();
                if (view.arcBounds == null) {
                    view.arcBounds = new RectF();
                }

                // Same bounds formula as PercentRingWidthListener, keeping the arc centred on the
                // narrowing ring stroke.
                view.arcBounds.left = paddingLeft + view.thickness - view.ringWidth / 2;
                view.arcBounds.top = paddingTop + view.thickness - view.ringWidth / 2;
                view.arcBounds.right = paddingLeft + view.diameter - view.thickness + view.ringWidth / 2;
                view.arcBounds.bottom = paddingTop + view.diameter - view.thickness + view.ringWidth / 2;
                view.invalidate();
            }
        });
        view.shrinkAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                // onEnd comes only after the shrink finishes, so RippleBackground shows its done
                // icon over an empty ring.
                if (view.listener != null) {
                    view.listener.onEnd();
                }
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        });
        // The ring holds at full width for 500 ms before the 300 ms accelerating shrink, so onEnd
        // arrives about 800 ms after the percent reaches 100.
        view.shrinkAnimator.setStartDelay(500);
        view.shrinkAnimator.start();
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
