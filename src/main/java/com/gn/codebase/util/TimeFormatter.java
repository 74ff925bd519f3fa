/*
 * Formats a duration in seconds as localized text, choosing the hours, minutes or seconds wording
 * by the largest nonzero part.
 */
package com.gn.codebase.util;

import android.content.Context;

import com.gn.codebase.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TimeFormatter {
	private static final SimpleDateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	/**
	 * E.g. 3725 splits into 1 hour, 2 minutes and 5 seconds and uses the hours string; 125 gives 2
	 * minutes 5 seconds; 45 uses the seconds string. Negative input skips both divisions and
	 * reaches the seconds string unchanged.
	 */
	public static String formatDuration(Context context, long duration) {
		long hours = 0;
		long minutes = 0;
		long seconds = 0;
		StringBuilder sb = new StringBuilder();
		// Whole hours and minutes carry, so exactly 3600 gives 1 h 0 min 0 s.
		if (duration >= 3600) {
			hours = duration / 3600;
			duration = duration - hours * 3600;
		}
		if (duration >= 60) {
			minutes = duration / 60;
			duration = duration - minutes * 60;
		}
		seconds = duration;
		String durationText;
		// Lower parts are passed even when zero, so 3600 shows 0 minutes and 0 seconds in the
		// hours form.
		if (hours > 0) {
			durationText = context.getString(R.string.battery_history_hours, hours, minutes, seconds);
		} else if (minutes > 0) {
			durationText = context.getString(R.string.battery_history_minutes, minutes, seconds);
		} else {
			durationText = context.getString(R.string.battery_history_seconds, seconds);
		}
		sb.append(durationText);
		return sb.toString();
	}
}
