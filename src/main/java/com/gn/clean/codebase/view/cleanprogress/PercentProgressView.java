/*
 * Draws a percent indicator: a shadowed ring, an arc over it whose start angle and sweep are set
 * from outside, a filled disc, and the percent as a whole number followed by a smaller percent
 * sign. It holds no animation logic of its own. RippleBackground creates the animators in the
 * public fields, and the listener classes write ringWidth, arcBounds, percent, percentText, textX,
 * textWidth and rotation and then invalidate, so onDraw only reads them. onMeasure must run before
 * drawing, since it sets the square diameter, the text sizes and the baseline.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class PercentProgressView extends View {

    /**
     * Read by onDraw as a share of maxPercent, which is 100.
     */
    public float percent;
    /**
     * Start angle of the arc in degrees, clockwise from 3 o'clock, so -90 is 12 o'clock.
     */
    public float rotation;
    Paint circularPaint;
    Paint ringPaint;
    float ringWidth;
    public float thickness;
    private Paint centerPaint;
    RectF arcBounds;
    private float textSize;
    private float textSizeSmall;
    int diameter = 0;
    /**
     * Stays at alpha 0 until PercentRingWidthListener derives an alpha from the ring width.
     */
    Paint textPaint;
    String percentText;
    float textX;
    float textWidth;
    private float textY;

    private float previewPercent;
    private float maxPercent;
    public ValueAnimator shrinkAnimator;
    public ValueAnimator percentAnimator;
    public ValueAnimator rotationAnimator;

    PercentAnimationListener listener;

    public PercentProgressView(Context context) {
        super(context);
        previewPercent = 0;
        maxPercent = 100;
        circularPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circularPaint.setStyle(Paint.Style.STROKE);
        circularPaint.setStrokeWidth(0);
        circularPaint.setStrokeCap(Paint.Cap.BUTT);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(0);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);
        ringPaint.setShadowLayer(10, 0, 10, 0x44000000);

        setLayerType(LAYER_TYPE_HARDWARE, ringPaint);

        setPadding(10, 0, 10, 20);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);

        Typeface typeFace =
                Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAlpha(0);
        // textSize is still 0 here; onMeasure sets the real size.
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeFace);

        // Gives onMeasure a text to take bounds and width from.
        percentText = "0";
    }

    @Override
    public final void clearAnimation() {
        super.clearAnimation();

        // During a run shrinkAnimator holds the grow animator, and after the percent run ends it
        // holds the shrink animator, so this cancels whichever one is set.
        if (shrinkAnimator != null) {
            shrinkAnimator.cancel();
        }

        if (percentAnimator != null) {
            percentAnimator.cancel();
        }

        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
    }

    public final float getThickness() {
        return thickness;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (ringPaint.getStrokeWidth() > 0) {
            canvas.drawCircle(getPaddingLeft() + (diameter / 2),
                    diameter / 2,
                    (diameter / 2) - thickness + ringWidth / 2,
                    ringPaint);
        }

        // Percent 25 sweeps 90 degrees. In a run, rotation is then 0, so the arc covers 3 to 6
        // o'clock.
        float sweepAngle = (isInEditMode() ?
                previewPercent : percent) * 360 / maxPercent;

        if (arcBounds != null && circularPaint.getStrokeWidth() > 0) {
            canvas.drawArc(arcBounds, rotation, sweepAngle, false, circularPaint);
        }

        canvas.drawCircle(getPaddingLeft() + (diameter / 2),
                diameter / 2,
                (diameter / 2) - thickness,
                centerPaint);

        if (percentText != null) {
            textPaint.setTextSize(textSize);
            canvas.drawText(percentText, textX, textY, textPaint);

            // The sign is drawn just right of the number at the smaller size. The large size is
            // restored afterwards because PercentValueListener measures the number with this
            // paint.
            textPaint.setTextSize(textSizeSmall);
            canvas.drawText("%", textX + textWidth, textY, textPaint);
            textPaint.setTextSize(textSize);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int totalPaddingX = getPaddingLeft() + getPaddingRight();
        int totalPaddingY = getPaddingTop() + getPaddingBottom();

        int width = getMeasuredWidth() - totalPaddingX;
        int height = getMeasuredHeight() - totalPaddingY;

        diameter = (width >= height) ? height : width;
        // Diameter 200 gives a number size of 80 and a sign size of 32.
        textSize = diameter * 0.4f;
        textSizeSmall = textSize * 0.4f;

        Rect bounds = new Rect();
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(percentText, 0, percentText.length(), bounds);

        textWidth = textPaint.measureText(percentText, 0, percentText.length());
        // Centres the number alone; the sign extends to its right.
        textX = getPaddingLeft() + (diameter - textWidth) / 2;
        // Baseline that centres the measured text height vertically. This is integer division, so
        // diameter 200 with a bounds height of 57 gives 128.
        textY = (diameter + bounds.height()) / 2;

        setMeasuredDimension(diameter + totalPaddingX, diameter + totalPaddingY);
    }

    public final void setAnimationListener(PercentAnimationListener listener) {
        this.listener = listener;
    }

    public final void setCenterColor(int centerColor) {
        centerPaint.setColor(centerColor);
    }

    public final void setCircularColour(int colour) {
        circularPaint.setColor(colour);
    }

    public final void setRingColour(int colour) {
        ringPaint.setColor(colour);
    }

    public final void setThickness(float thickness) {
        this.thickness = thickness;
    }

    /**
     * PercentAnimatorListener calls onStart when the percent animator starts and onEnd after the
     * closing shrink has finished.
     */
    interface PercentAnimationListener {
        void onStart();

        void onEnd();
    }
}
