/*
 * A view that draws an arc gauge: a rim arc, a progress arc over it, a large progress number
 * followed by a unit, and subtitle and title text below. The constructor reads styled attributes
 * and sets up the paints, and gaugePosition selects the layout and arc span. onMeasure derives the
 * arc square, round-cap angles, gradient and every text size and position from the measured size.
 * onDraw only uses those fields, which is why text setters call requestLayout. setProgress maps
 * 0–100 to a sweep and a two-digit label, and setProgressAnimation drives it through an
 * ObjectAnimator.
 */
package com.gn.clean.codebase.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.gn.clean.codebase.R;

public class Gauge extends View {

    /**
     * Inset in pixels on every side of the arc square.
     */
    private int padding;

    // 绘制背景圆所用的笔
    private final Paint rimPaint = new Paint();
    // 绘制进度圆所用的笔
    private final Paint barPaint = new Paint();
    // 绘制标题所用的笔
    private final Paint titlePaint = new Paint();
    // 绘制副标题所用的笔
    private final Paint subTitlePaint = new Paint();
    // 绘制进度所用的笔
    private final Paint progressPaint = new Paint();

    /**
     * Square the arcs are drawn in, rebuilt in onMeasure; for positions 0 and 2 its right edge
     * sits on the view's right edge.
     */
    private RectF arcBounds = new RectF();

    private int barWidth; // 进度条的宽度

    private int rimWidth; // 背景圆的宽度

    /**
     * These initial colours are replaced in the constructor by the attribute values or their
     * defaults.
     */
    private int rimColor = 0xAADDDDDD;
    private int barColor = 0xAA000000;
    private int titleColor = 0xFF000000;
    private int subTitleColor = 0xFF000000;
    private int progressTitleColor = 0xFF000000;

    /**
     * The text sizes are set in onMeasure from the radius; the constructor's setTextSize calls run
     * while they are still 0.
     */
    private float unitTextSize;
    private float progressTextSize;
    private float subTitleSize;
    private float mainTitleSize;

    /**
     * startAngle equals stepAngle, the angle one round cap covers, so the arcs start that far in
     * and the caps stay inside arcRange.
     */
    private float startAngle;
    private float stepAngle;

    private float maxSweepAngle;
    private float progressSweepAngle;
    private String mainTitle;
    private float mainTitleX, mainTitleY;
    private ObjectAnimator progressAnimator;
    private String progressTitle;
    private float progressTitleX, progressTitleY;
    private String subTitle;
    private float subTitleX, subTitleY;
    /**
     * 0, 1 or 2 from the layout attribute; any other value leaves rotationAngle and arcRange at 0.
     */
    private int gaugePosition;
    private int rotationAngle;
    private int arcRange;
    private Context context;
    private boolean solidBar;

    /**
     * Width of the progress number, used as the x offset of the unit text so the unit follows the
     * number.
     */
    private float unitTitleWidth;

    private String unitTitle;

    private float subTitleWidth;

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = this.context.obtainStyledAttributes(attrs,
                R.styleable.Gauge);

        padding = (int) a.getDimension(R.styleable.Gauge_padding, 0);
        barWidth = (int) a.getDimension(R.styleable.Gauge_barWidth, 20);
        rimWidth = (int) a.getDimension(R.styleable.Gauge_rimWidth, 20);
        mainTitle = a.getString(R.styleable.Gauge_mainTitle);
        subTitle = a.getString(R.styleable.Gauge_subTitle);
        rimColor = a.getColor(R.styleable.Gauge_rimColor, 0xFFCCCCCC);
        barColor = a.getColor(R.styleable.Gauge_barColor, 0xAAFF0000);
        titleColor = a.getColor(R.styleable.Gauge_titleColor, 0xFFAAAAAA);
        subTitleColor = a.getColor(R.styleable.Gauge_subTitleColor, 0xFFBBBBBB);
        progressTitleColor = a.getColor(R.styleable.Gauge_progressTitleColor, 0xFF999999);
        solidBar = a.getBoolean(R.styleable.Gauge_solidBar, false);
        gaugePosition = a.getInt(R.styleable.Gauge_gaugePosition, 0);
        a.recycle();

        // Example: position 0 rotates by 135° and spans 270°, so the arc runs from 135° to 405°
        // (45°), leaving a 90° gap centred at the bottom.
        switch (gaugePosition) {
            case 1:
                rotationAngle = 115;
                arcRange = 200;
                break;
            case 2:
                rotationAngle = 225;
                arcRange = 200;
                break;
            case 0:
                rotationAngle = 135;
                arcRange = 270;
                break;
        }

        barPaint.setColor(barColor);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setAntiAlias(true);
        barPaint.setStrokeWidth(barWidth);
        // Round caps reach past each arc end by half the stroke; onMeasure offsets this with
        // stepAngle.
        barPaint.setStrokeCap(Paint.Cap.ROUND);

        rimPaint.setColor(rimColor);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setAntiAlias(true);
        rimPaint.setStrokeWidth(rimWidth);
        rimPaint.setStrokeCap(Paint.Cap.ROUND);

        Typeface sansSerif = Typeface.create("sans-serif", Typeface.NORMAL);
        Typeface sansSerifCondensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        titlePaint.setColor(titleColor);
        titlePaint.setTextSize(mainTitleSize);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titlePaint.setTypeface(sansSerifCondensed);

        subTitlePaint.setColor(subTitleColor);
        subTitlePaint.setTextSize(subTitleSize);
        subTitlePaint.setStyle(Paint.Style.FILL);
        subTitlePaint.setAntiAlias(true);
        subTitlePaint.setTypeface(sansSerif);

        progressPaint.setColor(progressTitleColor);
        progressPaint.setTextSize(progressTextSize);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);
        progressPaint.setTypeface(sansSerif);

        // The "progress" property makes the animator call setProgress(float) on each frame.
        progressAnimator = new ObjectAnimator();
        progressAnimator.setTarget(this);
        progressAnimator.setPropertyName("progress");
        progressAnimator.setDuration(this.context.getResources()
                .getInteger(R.integer.gauge_duration));
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

    }

    /**
     * 计算内容在圆弧内水平居中时的 x 坐标
     *
     * @param viewWidth 控件宽度
     * @param arcSize 圆弧所在正方形的边长
     * @param innerWidth 内容宽度
     * @return x 坐标
     */
    private float computeAlignOffset(int viewWidth, int arcSize, float innerWidth) {
        float titleXAlign;
        // For positions 0 and 2 the arc square is right-aligned, so its left edge sits at
        // viewWidth - arcSize. Example: width 300, square 400, content 100 gives 150 - 100 = 50.
        // For position 0 the two sizes are equal and the shift is 0.
        if (gaugePosition == 0 || gaugePosition == 2) {
            titleXAlign = (arcSize - innerWidth) / 2.0f - (arcSize - viewWidth);
        } else {
            titleXAlign = (arcSize - innerWidth) / 2.0f;
        }
        return titleXAlign;
    }

    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the arcs are rotated; restoring before the text keeps the titles upright.
        canvas.save();
        if (gaugePosition == 0 || gaugePosition == 2) {
            // The pivot is the centre of the arc square, which is right-aligned for positions 0
            // and 2 and left-aligned for 1; the halves use integer division.
            canvas.rotate(rotationAngle, getWidth() - getHeight() / 2, getHeight() / 2);
        } else {
            canvas.rotate(rotationAngle, getHeight() / 2, getHeight() / 2);
        }
        // 绘制圆弧(底)
        canvas.drawArc(arcBounds, startAngle, maxSweepAngle, false, rimPaint);

        // 绘制圆弧(进度)
        canvas.drawArc(arcBounds, startAngle, progressSweepAngle, false, barPaint);

        canvas.restore();
        // progressPaint draws both the number and the unit, so its size is switched before each
        // drawText.
        progressPaint.setTextSize(progressTextSize);
        if (progressTitle != null) {
            canvas.drawText(progressTitle, progressTitleX, progressTitleY, progressPaint);
        }

        progressPaint.setTextSize(unitTextSize);
        canvas.drawText(unitTitle, progressTitleX + unitTitleWidth, progressTitleY, progressPaint);
        if (subTitle != null) {
            canvas.drawText(subTitle, subTitleX, subTitleY, subTitlePaint);
        }

        canvas.drawText(mainTitle, mainTitleX, mainTitleY, titlePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        // Position 0 takes the smaller spec size as a square; 1 and 2 use the full width and a
        // height of width*4/3.414, e.g. width 300 gives height 351.
        if (gaugePosition == 0) {
            int min = Math.min(widthSize, heightSize);
            width = min;
            height = min;
        } else if (gaugePosition == 1 || gaugePosition == 2) {
            width = widthSize;
            height = (int) (width * 4.0f / 3.414f);
        }

        if (gaugePosition == 0 || gaugePosition == 2) {
            // Insets by padding plus half the rim stroke so the stroke fits; a left edge of width
            // - height puts a height-sized square against the right edge.
            arcBounds = new RectF(padding + rimWidth / 2 - height + width, padding + rimWidth / 2, width
                    - rimWidth / 2 - padding, height - rimWidth / 2 - padding);
        } else {
            arcBounds = new RectF(padding + rimWidth / 2, padding + rimWidth / 2, height - rimWidth / 2
                    - padding, height - rimWidth / 2 - padding);
        }

        // Example: height 300, rimWidth 20, padding 10 gives (300 - 20 - 20) / 2 = 130.
        int radius = (height - rimWidth - padding * 2) / 2;

        // 圆头端帽所占的角度
        stepAngle = rimWidth * 90.0f / ((float) Math.PI * radius);

        startAngle = stepAngle;

        maxSweepAngle = arcRange - stepAngle * 2;

        if (!solidBar) {
            // The colours run green, yellow, red, then transparent. The stops are fractions of a
            // full turn from the arc start, because the shader turns with the canvas in onDraw;
            // 0.625 is 225° and 0.7528 is about 271°.
            int[] colors = new int[]{
                    getContext().getResources().getColor(R.color.gauge_green),
                    getContext().getResources().getColor(R.color.gauge_yellow),
                    getContext().getResources().getColor(R.color.gauge_red), 0, 0
            };
            float[] position = new float[]{
                    0.f, 0.625f, 0.75277776f, 0.75277776f, 1.f

            };
            // Centred on the arc, where onDraw rotates: its square is at the right edge for
            // positions 0 and 2.
            float centerX = (gaugePosition == 0 || gaugePosition == 2) ? width - height / 2 : height / 2;
            SweepGradient sweepGradient = new SweepGradient(centerX, height / 2, colors, position);
            barPaint.setShader(sweepGradient);
        }

        // Text sizes scale with the radius: at 130 they are title 31.2, number 91, unit 36.4 and
        // subtitle 26.
        mainTitleSize = 0.24f * radius;
        Rect bounds = new Rect();
        titlePaint.setTextSize(mainTitleSize);

        titlePaint.getTextBounds(mainTitle, 0, mainTitle.length(), bounds);
        mainTitleX = computeAlignOffset(width, height, bounds.width());

        // Puts the title centre radius/√2 below the arc centre, the height of a point 45° below
        // it.
        mainTitleY = padding + rimWidth / 2 + radius + radius / 1.414f + bounds.height() / 2;

        progressTextSize = 0.7f * radius;
        unitTextSize = progressTextSize * 0.4f;
        progressPaint.setTextSize(progressTextSize);
        if (progressTitle != null) {
            progressPaint.getTextBounds(progressTitle, 0, progressTitle.length(), bounds);
            unitTitleWidth = progressPaint.measureText(progressTitle, 0, progressTitle.length());
            progressTitleX = computeAlignOffset(width, height, unitTitleWidth);

            // Centres the number's text height on the view's middle, then raises it by height/20;
            // the sum and halves are integer divisions.
            progressTitleY = (bounds.height() + height) / 2 - height / 20;
        }

        if (subTitle != null) {
            subTitleSize = 0.2f * radius;
            subTitlePaint.setTextSize(subTitleSize);
            subTitlePaint.getTextBounds(subTitle, 0, subTitle.length(), bounds);
            subTitleWidth = bounds.width();
            subTitleX = computeAlignOffset(width, height, subTitleWidth);

            // The subtitle baseline sits 1.8 of its own text heights below the number baseline, so
            // it depends on progressTitleY.
            subTitleY = progressTitleY + bounds.height() * 1.8f;
        }

        setMeasuredDimension(width, height);
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unused")
    public void setProgress(float progress) {
        // Clamps to 0–99 so the bar never fills maxSweepAngle and the label stays two digits.
        // Example: 37.6 gives a 0.376 sweep and "38"; 5 gives "05".
        if (progress < 0) {
            progress = 0;
        }
        if (progress >= 100) {
            progress = 99;
        }
        progressSweepAngle = maxSweepAngle * progress / 100;

        // Values from 99.5 up would round to 100.
        int rounded = Math.min(Math.round(progress), 99);

        progressTitle = rounded < 10 ? "0" + rounded : String.valueOf(rounded);
        // The new label changes width, and only onMeasure recomputes its position.
        requestLayout();
        invalidate();
    }

    public void setProgressAnimation(float target) {
        // getAnimatedValue is null before float values were set; afterwards it is the last
        // animated value, so a new animation continues from there instead of jumping to 0.
        float from = progressAnimator.getAnimatedValue() == null ? 0f : ((Float) progressAnimator
                .getAnimatedValue()).floatValue();
        progressAnimator.setFloatValues(from, target);
        progressAnimator.start();
    }

    public void setProgressTitle(String progressTitle) {
        // Positions are computed in onMeasure, so this text is placed at the next layout pass.
        this.progressTitle = progressTitle;
    }

    /**
     * A colour change needs only a redraw, since no geometry changes.
     */
    public void setRimColor(int color) {
        rimColor = color;
        rimPaint.setColor(rimColor);
        invalidate();
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        requestLayout();
        invalidate();
    }

    public void setUnitTitle(String unitTitle) {
        // Positions are computed in onMeasure, so this unit is placed at the next layout pass.
        this.unitTitle = unitTitle;
    }
}
