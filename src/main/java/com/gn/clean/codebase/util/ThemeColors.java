package com.gn.clean.codebase.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import com.gn.clean.codebase.R;

public final class ThemeColors {

	/**
	 * Reads colorPrimary from the theme, or 0 if it is unset. The HSV value is then divided by
	 * 1.2, so V 0.6 becomes 0.5 and V 0.9 becomes 0.75.
	 */
	public static int getDarkerPrimaryColor(Context context) {
		float POSTERIZE_HSV_FACTOR = 1.2f;
		float[] HSV = new float[3];

		TypedArray ta = context.obtainStyledAttributes(new TypedValue().data,
				new int[] { R.attr.colorPrimary });
		int colorPrimary = ta.getColor(0, 0);
		ta.recycle();

		Color.colorToHSV(colorPrimary, HSV);

		// scale the HSV value component down, capped at 1
		HSV[2] /= POSTERIZE_HSV_FACTOR;
		if (HSV[2] > 1.f)
			HSV[2] = 1.f;

		return Color.HSVToColor(HSV);
	}
}
