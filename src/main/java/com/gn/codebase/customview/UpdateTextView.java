/*
 * shownValue holds the last number the count displayed, so each new count starts where the
 * previous one stopped, even when that one was cancelled partway.
 */
package com.gn.codebase.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gn.codebase.util.SizeFormatter;

/**
 * TextView whose number can be animated: setTextAnimationUp counts the shown whole number to a new
 * value, and setText(float) is the setter of the "text" property for a size in bytes.
 */
public class UpdateTextView extends TextView {

    private int shownValue;
    private ValueAnimator countAnimator;

    public UpdateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextAnimationUp(int value) {
        if (countAnimator != null) {
            // Cancelling first keeps two animators from writing the text at the same time;
            // shownValue keeps whatever the cancelled one last showed.
            countAnimator.cancel();
        }
        countAnimator = ValueAnimator.ofInt(shownValue, value);
        // Every count takes one second however far it goes: counting from 0 to 50 and from 0 to
        // 5000 both take 1000 ms.
        countAnimator.setDuration(1000);
        countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownValue = (int) animation.getAnimatedValue();
                setText(String.valueOf(shownValue));
            }
        });
        countAnimator.start();
    }

    /**
     * Shows the size as a number without its unit, as the boost screen does.
     */
    public void setText(float size) {
        // The float is truncated to whole bytes before formatting, so 1023.9 is formatted as 1023.
        setText(SizeFormatter.formatSizeShort((long) size, false));
    }
}
