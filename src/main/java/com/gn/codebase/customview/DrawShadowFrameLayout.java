/*
 * After the children are drawn, a gradient from translucent black to transparent is painted across
 * the full width at the top, so it lies over them.
 */
package com.gn.codebase.customview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a shadow along its top edge, over its children, while shadowVisible is
 * set.
 */
public class DrawShadowFrameLayout extends FrameLayout {

    public boolean shadowVisible;
    public ObjectAnimator shadowAnimator;
    public Drawable shadowDrawable;
    private final int shadowHeight;

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x44000000, 0x00000000});
        // Converts 4 dp to pixels: at density 2.0 the shadow is 8 px tall, and the cast drops any
        // fraction.
        shadowHeight = (int) (4 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Setting shadowDrawable to null stops the drawing even while shadowVisible is true.
        if (shadowVisible && shadowDrawable != null) {
            shadowDrawable.setBounds(0, 0, getWidth(), shadowHeight);
            shadowDrawable.draw(canvas);
        }
    }
}
