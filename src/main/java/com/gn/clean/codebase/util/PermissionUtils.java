/*
 * Checks two permissions the app may need. The first is whether the app-ops record allows this app
 * to read usage stats, and the second is whether one of its accessibility services is listed as
 * enabled in secure settings. Both read only system state and report a failed lookup as false.
 */
package com.gn.clean.codebase.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public final class PermissionUtils {
	
	/*
	 * Returns true if application has been granted UsageStats permission. This
	 * method only works on platforms using lollipop or greater APIs.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean hasUsageStatsPermission(Context context) {
		try {
			final PackageManager packageManager = context
					.getPackageManager();
			final ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(), 0);
			final AppOpsManager appOpsManager = (AppOpsManager) context
					.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOpsManager.checkOpNoThrow(
					AppOpsManager.OPSTR_GET_USAGE_STATS,
					applicationInfo.uid, applicationInfo.packageName);
			// Only MODE_ALLOWED counts, so any other mode, such as ignored or default, gives
			// false.
			return (mode == AppOpsManager.MODE_ALLOWED);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isAccessibilityServiceEnabled(Context context, Class<?> serviceClass) {
		final String applicationId = context.getPackageName();
		final String className = serviceClass.getSimpleName();

		int accessibilityEnabled = 0;

		try {
			accessibilityEnabled = Settings.Secure.getInt(context
					.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
			accessibilityEnabled = 0;
		}
		TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(
				':');

		// Services are listed only when the accessibility master setting is 1, and a missing
		// setting was mapped to 0 above, so the result is then false.
		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(context
					.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				colonSplitter.setString(settingValue);
				while (colonSplitter.hasNext()) {
					String accessibilityService = colonSplitter.next();
					// ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of component names,
					// and each entry is matched by substring. With applicationId a.b and class
					// MyService, the value a.b/a.b.MyService:c.d/c.d.Other matches on its first
					// entry.
					if (accessibilityService.contains(applicationId)
							&& accessibilityService.contains(className)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
