/*
 * Draws a determinate horizontal progress bar as a child view inside a RelativeLayout, and widens
 * the child in proportion to progress between min and max. Construction reads background, min, max
 * and progress from XML attributes. It creates the bar before any color is applied, because
 * coloring reaches into the bar's layered background. Progress set before layout is parked in
 * pendingProgress and reapplied from onDraw once the view has a width. The container is painted
 * with a half-transparent copy of the bar color, so the unfilled track shows as a lighter shade of
 * the fill.
 */
package com.gn.codebase.customview.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.gn.codebase.R;

public class ProgressBarDeterminate extends ProgressBase {
	View bar;
	int max = 100;
	int min = 0;
	int progress = 0;
	int color = Color.parseColor("#1E88E5");
	/**
	 * -1 means nothing is deferred; any other value is a progress waiting for the first draw with
	 * a nonzero width.
	 */
	int pendingProgress = -1;

	public ProgressBarDeterminate(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributes(attrs);
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Apply a progress value that was set before the view had a width
		if(pendingProgress != -1)
			setProgress(pendingProgress);
	}

	protected void setAttributes(AttributeSet attrs) {
		// The bar must exist before setBackgroundColor runs below, because that method casts the
		// bar's background to a LayerDrawable.
		bar = new View(getContext());
		RelativeLayout.LayoutParams barLayoutParams = new RelativeLayout.LayoutParams(1, 1);
		bar.setLayoutParams(barLayoutParams);
		bar.setBackgroundResource(R.drawable.background_progress);
		addView(bar);

		int color;
		// A background given as a resource reference is resolved to a color; otherwise the
		// attribute is read as a literal color, with -1 meaning unset.
		int backgroundResourceId = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "background", -1);


		if (backgroundResourceId != -1) {
			color = getResources().getColor(backgroundResourceId);
		} else {
			color = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
					"background", -1);

			if (color == -1)
				color = Color.parseColor("#1E88E5");
		}

		setBackgroundColor(color);

		min = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "min", 0);
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "max", 100);
		// min is read first because it is the default for progress, which is drawn once laid out.
		progress = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "progress", min);
		// During construction the width is still 0, so this call only records pendingProgress for
		// onDraw to apply.
		setProgress(progress);
		// 3 dp converted to pixels, e.g. 6 px on a display with density 2.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		setMinimumHeight(pixels);

		// Posted so it runs after the first layout pass, when getHeight returns the real height
		// for the bar to fill.
		post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams barLayoutParams = (RelativeLayout.LayoutParams) bar.getLayoutParams();
				barLayoutParams.height = getHeight();
				bar.setLayoutParams(barLayoutParams);
			}
		});
	}

	@Override
	public void setBackgroundColor(int color) {
		this.color = color;

		// enabledColor changes only while enabled, so the gray set by
		// ProgressBase.setEnabled(false) does not replace the color restored on re-enable.
		if (isEnabled())
			enabledColor = this.color;

		LayerDrawable draw = (LayerDrawable) bar.getBackground();
		GradientDrawable gd = (GradientDrawable) draw
				.findDrawableByLayerId(R.id.shape_bacground);

		gd.setColor(color);

		// Keeps the RGB channels and forces alpha to 128, e.g. 0xFF1E88E5 becomes 0x801E88E5 for
		// the track behind the bar.
		color = Color.argb(128, (this.color >> 16) & 0xFF,
				(this.color >> 8) & 0xFF, (this.color >> 0) & 0xFF);

		super.setBackgroundColor(color);
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setProgress(int progress) {
		if(getWidth() == 0) {
			pendingProgress = progress;
			return;
		}

		// The unclamped value is stored for getProgress; only the drawn width is clamped to the
		// min..max range.
		this.progress = progress;

		if (progress > max)
			progress = max;

		if (progress < min)
			progress = min;

		// E.g. min 0, max 100, progress 40 and a 500 px wide view give ratio 0.4 and a 200 px bar;
		// 150 clamps to 100 and fills the view.
		double ratio = (double)(progress - min) / (double)(max - min);
		int width = (int) (getWidth() * ratio);
		RelativeLayout.LayoutParams barLayoutParams = (RelativeLayout.LayoutParams) bar.getLayoutParams();
		barLayoutParams.width = width;
		barLayoutParams.height = getHeight();
		bar.setLayoutParams(barLayoutParams);
		// Cleared only after a real layout, so onDraw stops reapplying the value.
		pendingProgress = -1;
	}
}
