/*
 * Shared base for the progress views: tracks whether a view animation is running and switches
 * between the subclass's enabled color and a fixed gray when the enabled state changes.
 */
package com.gn.codebase.customview.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ProgressBase extends RelativeLayout {
	final int disabledColor = Color.parseColor("#E2E2E2");
	int enabledColor;
	public boolean active = false;
	boolean animating = false;

	public ProgressBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		animating = false;
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		animating = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Requests another frame on each draw while an animation runs, so drawing continues until
		// onAnimationEnd clears the flag.
		if(animating)
			invalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Relies on the subclass's setBackgroundColor override to recolor its parts; enabledColor
		// stays 0 unless a subclass sets it.
		setBackgroundColor(enabled ? enabledColor : disabledColor);
		invalidate();
	}
}
