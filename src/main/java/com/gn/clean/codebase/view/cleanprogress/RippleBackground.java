/*
 * A square FrameLayout that stacks, from the bottom, a set of ripple circles, a
 * PercentProgressView and a hidden done icon, all built from XML attributes. resetAndStart runs
 * the percent ring, and that view reports back through PercentAnimationListener. onEnd then shows
 * the done icon, passes the end on to the CleanAnimationListener and, on the first completed run
 * only, reveals the ripples and starts their endless, staggered expand-and-fade animation.
 * stopAnimations cancels everything and also runs when the view is detached.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gn.clean.codebase.R;

import java.util.ArrayList;

public class RippleBackground extends FrameLayout implements PercentProgressView.PercentAnimationListener {
    private Paint ripplePaint;
    private int rippleColor;
    private float strokeWidth;
    private float radius;
    private int duration;
    private int rippleAmount;
    private int rippleDelay;
    ArrayList<View> rippleViews = new ArrayList<>();
    AnimatorSet rippleAnimatorSet;
    private ArrayList<Animator> animators;
    private float scale;
    private AnimatorSet doneAnimator;
    boolean started = false;
    public PercentProgressView progressView;
    private ImageView doneView;
    private CleanAnimationListener listener;
    private int type;

    public RippleBackground(Context context) {
        // No attributes are applied, so no child views or paints are created and progressView and
        // doneView stay null.
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {

        // In edit mode nothing is built and the container stays empty.
        if (isInEditMode()) {
            return;
        }

        // Outside edit mode, attributes are required; a null set fails construction at once.
        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CleanCircular);

        rippleColor = a.getColor(R.styleable.CleanCircular_cc_color,
                Color.parseColor("#FF0000"));

        strokeWidth = a.getDimension(R.styleable.CleanCircular_cc_strokeWidth, 2.0f);
        radius = a.getDimension(R.styleable.CleanCircular_cc_radius, 128.0f);
        duration = a.getInt(R.styleable.CleanCircular_cc_duration, 3000);
        rippleAmount = a.getInt(R.styleable.CleanCircular_cc_rippleAmount, 6);
        scale = a.getFloat(R.styleable.CleanCircular_cc_scale, 6.0f);
        type = a.getInt(R.styleable.CleanCircular_cc_type, 0);

        int ringColor = a.getColor(R.styleable.CleanCircular_cc_ringColor,
                Color.parseColor("#FFCC80"));
        int circularColor = a.getColor(R.styleable.CleanCircular_cc_circularColor,
                Color.parseColor("#FF9100"));
        int centerColor = a.getColor(R.styleable.CleanCircular_cc_centerColor,
                Color.parseColor("#009688"));
        float ringThickness = a.getDimension(R.styleable.CleanCircular_cc_ringThickness, 20.0f);
        a.recycle();

        // Stagger between ripples: the default 3000 ms over 6 ripples gives 500 ms. This is
        // integer division, so a rippleAmount of 0 throws ArithmeticException.
        rippleDelay = (duration / rippleAmount);

        /**
         * Creating a ripple view
         */
        ripplePaint = new Paint();
        ripplePaint.setAntiAlias(true);
        // Type 0 draws filled ripples and sets strokeWidth to zero, so strokeWidth adds nothing to
        // the child size or the ripple radius; any other type strokes them.
        if(type == 0){
            strokeWidth = 0;
            ripplePaint.setStyle(Paint.Style.FILL);
        }else{
            ripplePaint.setStyle(Paint.Style.STROKE);
        }
        ripplePaint.setColor(rippleColor);

        /**
         * Creating the progress view
         */
        progressView = new PercentProgressView(getContext());
        progressView.setRingColour(ringColor);
        progressView.setCircularColour(circularColor);
        progressView.setCenterColor(centerColor);
        progressView.setThickness(ringThickness);
        progressView.setAnimationListener(this);

        // Each child box is 2 * (radius + strokeWidth) square: the default radius 128 gives 256
        // for type 0 and 260 otherwise.
        final LayoutParams rippleParams =
                new LayoutParams((int) (2 * (radius + strokeWidth)), (int) (2 * (radius + strokeWidth)));
        rippleParams.gravity = Gravity.CENTER;
        // The progress view's 20 px bottom padding puts its circle 10 px above its box centre (box
        // 256, circle diameter 236, centre at 118). This margin raises each centred ripple by the
        // same 10 px.
        rippleParams.bottomMargin = progressView.getPaddingBottom() / 2;

        /**
         * Creating the animator set
         */
        rippleAnimatorSet = new AnimatorSet();
        rippleAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animators = new ArrayList<>();

        for (int i = 0; i < rippleAmount; i++) {
            final RippleView rippleView = new RippleView(getContext());
            // Children added first are drawn first, so the ripples lie under the progress view and
            // the done icon, which are added later.
            addView(rippleView, rippleParams);
            rippleViews.add(rippleView);
            /**
             * Scale
             */
            final ObjectAnimator scaleXAnimator =
                    ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, scale);
            // Each ripple grows from 1 to scale (default 6) while fading from opaque to clear over
            // duration, and restarts forever. Ripple i starts i * rippleDelay later, so with the
            // defaults ripple 2 waits 1000 ms.
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnimator.setStartDelay(i * rippleDelay);
            scaleXAnimator.setDuration(duration);
            animators.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator =
                    ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, scale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * rippleDelay);
            scaleYAnimator.setDuration(duration);
            animators.add(scaleYAnimator);

            /**
             * Alpha
             */
            final ObjectAnimator alphaAnimator =
                    ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * rippleDelay);
            alphaAnimator.setDuration(duration);
            animators.add(alphaAnimator);
        }

        final LayoutParams progressParams =
                new LayoutParams(
                        (int) (2 * (radius + strokeWidth)),
                        (int) (2 * (radius + strokeWidth)));
        progressParams.gravity = Gravity.CENTER;
        addView(progressView, progressParams);
        // Listed with the ripples so that it is made visible and has its animation cleared along
        // with them.
        rippleViews.add(progressView);

        doneView = new ImageView(getContext());
        doneView.setImageResource(R.drawable.ic_clean_done);
        doneView.setVisibility(View.INVISIBLE);

        final LayoutParams doneParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        doneParams.gravity = Gravity.CENTER;
        // A quarter of the bottom padding, 5 px by default, which raises the icon half as far as
        // the ripples.
        doneParams.bottomMargin = progressView.getPaddingBottom() / 2 / 2;
        addView(doneView, doneParams);

        // Built here but started only from onEnd.
        rippleAnimatorSet.playTogether(animators);
    }

    /**
     * Called when the percent animator starts, and passed on unchanged.
     */
    @Override
    public final void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * PercentAnimatorListener calls this after the ring has shrunk. The icon is set to scale 0
     * before it is shown, so it grows from nothing on every run.
     */
    @Override
    public final void onEnd() {

        /**
         * Show the done icon
         */
        doneAnimator = new AnimatorSet();
        doneAnimator.setDuration(400);
        doneAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        final ObjectAnimator scaleXAnimator =
                ObjectAnimator.ofFloat(doneView, "ScaleX", 0.0f, 1.0f);
        final ObjectAnimator scaleYAnimator =
                ObjectAnimator.ofFloat(doneView, "ScaleY", 0.0f, 1.0f);
        doneView.setVisibility(View.VISIBLE);
        doneView.setScaleX(0);
        doneView.setScaleY(0);
        doneAnimator.play(scaleXAnimator).with(scaleYAnimator);
        doneAnimator.start();

        doneAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                // The clean listener receives onEnd only once the icon has fully appeared.
                if (listener != null) {
                    listener.onEnd();
                }
                // started is never reset, so only the first completed run reveals and starts the
                // ripples; later runs leave them as they are.
                if (!started) {
                    for (View view : rippleViews) {
                        view.setVisibility(View.VISIBLE);
                    }
                    rippleAnimatorSet.start();
                    started = true;
                }
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Starts the progress ring from nothing: the ring grows to its thickness while the percent
     * counts to 100 and the arc turns once over durationMs. The percent animator's start and end
     * reach the clean listener through onStart and onEnd.
     */
    public final void resetAndStart(int durationMs) {
        // Cancels the previous run's animators first. A cancelled percent animator marks its own
        // PercentAnimatorListener, so that run produces no shrink and no onEnd.
        progressView.clearAnimation();
        progressView.percent = 0;
        progressView.percentText = "0";
        doneView.setVisibility(View.INVISIBLE);

        // This animator grows the ring from 0 to thickness over 300 ms; PercentAnimatorListener
        // later puts the shrink animator into the same field.
        progressView.shrinkAnimator = ValueAnimator.ofFloat(0.0f, progressView.thickness);
        progressView.shrinkAnimator.setDuration(300);
        progressView.shrinkAnimator.addUpdateListener(new PercentRingWidthListener(progressView));

        progressView.percentAnimator = ValueAnimator.ofFloat(0.0f, 100.0f);
        progressView.percentAnimator.setDuration(durationMs);
        progressView.percentAnimator.addUpdateListener(new PercentValueListener(progressView));
        progressView.percentAnimator.addListener(new PercentAnimatorListener(progressView));

        // One full turn from 12 o'clock, taking as long as the percent count.
        progressView.rotationAnimator = ValueAnimator.ofFloat(-90.0f, 270.0f);
        progressView.rotationAnimator.setDuration(durationMs);
        progressView.rotationAnimator.addUpdateListener(new PercentRotationListener(progressView));

        // Posted, so that the listener's onStart runs once the views are laid out.
        post(new Runnable() {
            @Override
            public void run() {
                progressView.shrinkAnimator.start();
                progressView.percentAnimator.start();
                progressView.rotationAnimator.start();
            }
        });
    }

    public final void stopAnimations() {
        // Each animator is checked because doneAnimator exists only after a first onEnd, and
        // nothing exists without attributes.
        if (doneAnimator != null) {
            doneAnimator.cancel();
        }

        if (rippleAnimatorSet != null) {
            rippleAnimatorSet.cancel();
        }

        // Without attributes there is no progress or done view to stop.
        if (progressView != null) {
            progressView.clearAnimation();
            doneView.clearAnimation();
        }
        // Also covers the progress view, which is in rippleViews; without attributes the list is
        // empty.
        for (View view : rippleViews) {
            view.clearAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The ripples repeat forever, so they stop once the view has left its window.
        stopAnimations();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes both spec sizes whatever their modes, keeps the smaller, and measures the children
        // against an exact square: 1080 by 600 gives 600 by 600.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int newW = w;

        if (w >= h) {
            newW = h;
        }

        int measureSpec = MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);

        setMeasuredDimension(newW, newW);
    }

    public void setCleanAnimationListener(CleanAnimationListener listener) {
        this.listener = listener;
    }

    public interface CleanAnimationListener {
        void onStart();

        void onEnd();
    }

    public void setRippleColor(int rippleColor) {
        this.rippleColor = rippleColor;
        // Needs attributes to have been applied, since ripplePaint is created there.
        this.ripplePaint.setColor(this.rippleColor);
        invalidate();
    }

    private final class RippleView extends View {
        public RippleView(Context context) {
            super(context);
            // Hidden until the first completed run reveals it.
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            // Half the smaller side, 128 for a 256 box. Subtracting strokeWidth, the ring
            // thickness and the progress view's left padding gives 128 - 0 - 20 - 10 = 98, the
            // radius of the progress view's disc, so at scale 1 a ripple lies just under the disc.
            final float radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius,
                    radius,
                    radius - strokeWidth - progressView.getThickness() - progressView.getPaddingLeft(),
                    ripplePaint);
        }
    }
}
