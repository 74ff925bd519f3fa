/*
 * Reacts to package broadcasts by deleting the stored rows of the affected package and, unless the
 * package was removed, resyncing it. The package name comes from the intent data and the rows are
 * deleted through content URIs read from AppConfig. The resync runs on a new thread through
 * AppInfoSync.syncPackage.
 */
package com.gn.clean.codebase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gn.clean.codebase.app.AppInfoSync;
import com.gn.codebase.config.AppConfig;

public abstract class PackageChangeReceiver extends BroadcastReceiver {

	protected String packageName;

	@Override
	public void onReceive(final Context context, Intent intent) {

		final String action = intent.getAction();

		if (action == null)
			return;

		// The data string has the form package:<name>, and cutting the first 8 characters leaves
		// the name, so package:a.b yields a.b.
		if (intent.getDataString() != null) {
			String dataString = intent.getDataString();

			// strip the "package:" scheme prefix
			packageName = dataString.substring(8, dataString.length());
		}

		// Content URIs of the app tables
		String appContentUri = AppConfig.instance.getConfig().getString(
				"CONTENT_URI_KEY_APP");

		String appUsageContentUri = AppConfig.instance.getConfig().getString(
				"CONTENT_URI_KEY_APP_USAGE");

		// Events for the app's own package are ignored, so neither table loses its rows for this
		// app.
		if (packageName.equals(context.getPackageName())) {

			return;
		}

		// try to delete the record from db
		context.getContentResolver().delete(Uri.parse(appContentUri),
				"package=?", new String[] { packageName });

		if (appUsageContentUri != null) {
			context.getContentResolver().delete(Uri.parse(appUsageContentUri),
					"package=?", new String[] { packageName });
		}

		if (!action.equals("android.intent.action.PACKAGE_REMOVED")) {
			// Sync runs on a separate thread to keep onReceive, which runs on the main thread,
			// short. The thread reads the packageName field and the final context and action.
			new Thread(new Runnable() {

				@Override
				public void run() {
					AppInfoSync syncer = new AppInfoSync(context);

					syncer.syncPackage(packageName);

					if (action.equals("android.intent.action.PACKAGE_ADDED")) {
						try {
							ApplicationInfo info = context
									.getPackageManager().getApplicationInfo(
											packageName, 0);
							if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
								int flags = info.flags;
							}
						} catch (PackageManager.NameNotFoundException e) {
						}
					}
				}
			}).start();
		}
	}
}
