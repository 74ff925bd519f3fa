/*
 * Always an indeterminate ProgressBar, whatever the layout attributes say, because the constructor
 * switches to indeterminate mode after super has applied them.
 */
package com.gn.codebase.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Spinning wheel shown while a list loads.
 */
public class ProgressWheel extends ProgressBar {

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
