/*
 * Draws an endlessly turning progress ring: a shadowed full ring, an arc over that ring, and a
 * filled disc inside it, all fitted to the smaller padded side. resetAndStart creates two
 * animators whose update listeners write into the package-private fields: ThicknessListener widens
 * both paints and recomputes arcBounds, and ProgressListener advances progress and the arc's start
 * angle. onDraw only reads those fields, so the ring and arc stay undrawn until the first width
 * update gives them a positive stroke width.
 */
package com.gn.clean.codebase.view.cleanprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class DeepCleanProgressView extends View {
    public float thickness;
    public float progress;
    Paint circularPaint;
    Paint ringPaint;
    float ringWidth;
    float startAngle;
    RectF arcBounds;
    /**
     * Side of the square drawing area, set by onMeasure; 0 before the first measure.
     */
    int diameter = 0;

    private float previewProgress;
    private float maxProgress;
    private Paint centerPaint;

    /**
     * Animates the ring width
     */
    public ValueAnimator widthAnimator;

    public ValueAnimator progressAnimator;

    public DeepCleanProgressView(Context context) {
        super(context);
        init();
    }

    public DeepCleanProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeepCleanProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        previewProgress = 0;
        maxProgress = 100;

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

        // Leaves 10 px at each side and 20 px below for the ring's shadow, which is blurred by 10
        // and shifted 10 down.
        setPadding(10, 0, 10, 20);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        // setCenterColor replaces this alpha with the color's own, so the disc stays invisible
        // until it is called.
        centerPaint.setAlpha(0);
    }

    /**
     * Grows the ring to its thickness and keeps the progress arc turning until clearAnimation.
     */
    public void resetAndStart() {
        clearAnimation();
        progress = 0;

        widthAnimator = ValueAnimator.ofFloat(0.0f, thickness);
        widthAnimator.setDuration(500);
        widthAnimator.addUpdateListener(new ThicknessListener(this));

        // Repeats 0 to maxProgress every 1500 ms without easing, and both the arc's start angle
        // and its sweep follow progress.
        progressAnimator = ValueAnimator.ofFloat(0.0f, maxProgress);
        progressAnimator.setDuration(1500);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.addUpdateListener(new ProgressListener(this));

        widthAnimator.start();
        progressAnimator.start();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        if (widthAnimator != null)
            widthAnimator.cancel();

        if (progressAnimator != null)
            progressAnimator.cancel();
    }

    public float getThickness() {
        return thickness;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the inner edge is fixed, at diameter/2 - thickness, so the ring widens outward.
        // Diameter 200, thickness 20 and ringWidth 10 give radius 85 and a stroke from 80 to 90.
        // diameter/2 is integer division.
        if (ringPaint.getStrokeWidth() > 0) {
            canvas.drawCircle(getPaddingLeft() + (diameter / 2),
                    diameter / 2,
                    (diameter / 2) - thickness + ringWidth / 2,
                    ringPaint);
        }

        // Progress 25 of maxProgress 100 sweeps 90 degrees; edit mode uses previewProgress, which
        // is 0.
        float sweepAngle = (isInEditMode() ?
                previewProgress : progress) * 360 / maxProgress;

        if (arcBounds != null && circularPaint.getStrokeWidth() > 0) {
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, circularPaint);
        }

        // The radius equals the ring's inner edge, so the disc fills the hole inside the ring.
        canvas.drawCircle(getPaddingLeft() + (diameter / 2),
                diameter / 2,
                (diameter / 2) - thickness,
                centerPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int totalPaddingX = getPaddingLeft() + getPaddingRight();
        int totalPaddingY = getPaddingTop() + getPaddingBottom();

        int width = getMeasuredWidth() - totalPaddingX;
        int height = getMeasuredHeight() - totalPaddingY;

        // A 300 by 250 measure with padding 20 across and 20 down leaves 280 by 230, so diameter
        // is 230 and the view measures 250 by 250.
        diameter = (width >= height) ? height : width;

        setMeasuredDimension(diameter + totalPaddingX, diameter + totalPaddingY);
    }


    //******* setter methods ***********

    public void setCenterColor(int centerColor) {
        centerPaint.setColor(centerColor);
    }

    public void setCircularColour(int colour) {
        circularPaint.setColor(colour);
    }

    public void setRingColour(int colour) {
        ringPaint.setColor(colour);
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }
}
