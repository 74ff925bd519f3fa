/*
 * Measures how much storage an installed package uses, writes it to the app_size column of the
 * app-list provider, and announces it with a local broadcast. A process-wide singleton takes
 * requests by package name and runs one background task per package, ignoring packages whose
 * measurement is still pending. Below API 26 it calls the hidden getPackageSizeInfo by reflection
 * and gets the result in a binder callback. From API 26 on it sums StorageStatsManager figures
 * across storage volumes, which needs usage-stats permission.
 */
package com.gn.clean.codebase.app;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.LocalBroadcastManager;

import com.gn.clean.codebase.util.PermissionUtils;
import com.gn.codebase.config.AppConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

/**
 * Asynchronously loading app's package size.
 */
public final class PackageSizeLoader {

    private static PackageSizeLoader instance;

    private PackageSizeLoader(Context c) {
        context = c;
        packageManager = c.getPackageManager();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance; the first caller's context
     * is kept and later contexts are ignored.
     */
    public static synchronized PackageSizeLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PackageSizeLoader(context);
        }
        return instance;
    }

    PackageManager packageManager;

    /**
     * Holds packages with a size load in flight, so repeated requests for one package start only
     * one task. Synchronized, because pool workers and binder callbacks remove from it.
     */
    Set<String> pendingPackages = Collections.synchronizedSet(new HashSet<String>());

    Context context;

    /**
     * Returns at once; a request for a package already pending is dropped. The pending entry is
     * cleared when measuring starts or ends, or when the launch fails.
     */
    public final void requestSizeUpdate(String packageName) {
        if (pendingPackages.contains(packageName)) {
            return;
        }

        pendingPackages.add(packageName);
        SizeLoadTask sizeLoadTask = new SizeLoadTask(packageName);

        try {
            // Runs on the shared parallel pool; if the task cannot be started, the entry is
            // removed so a later request can try again.
            sizeLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (OutOfMemoryError | RejectedExecutionException e) {
            // After OOM or full thread queue - we can't do anything
            pendingPackages.remove(packageName);
        }
    }

    private final class SizeLoadTask extends AsyncTask {

        private final String packageName;

        public SizeLoadTask(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Always returns null; the size reaches the provider and listeners only through
         * sendSizeUpdate.
         */
        private Long computeSize() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                try {
                    PackageManager packageManager = PackageSizeLoader.this.packageManager;
                    // Invoking it returns at once, and the stats arrive later in the observer on a
                    // binder thread, which is why the pending entry is removed inside the
                    // callback.
                    Method method = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    method.invoke(packageManager, packageName, new IPackageStatsObserver.Stub() {

                        @Override
                        public final void onGetStatsCompleted(final PackageStats pStats, boolean succeeded) {
                            pendingPackages.remove(packageName);
                            // Only code size is used; when it reports 0, the APK file length is
                            // sent instead, e.g. a 4 MB APK is reported as its byte length.
                            long size = pStats.codeSize;
                            if (size == 0) {
                                try {
                                    ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                                    // Report size as APK size
                                    size = new File(info.publicSourceDir).length();
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            sendSizeUpdate(size);
                        }
                    });
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {

                // Cleared before measuring, so a request arriving during the volume scan starts
                // another task.
                pendingPackages.remove(packageName);

                /* Check for usage permission */
                if (!PermissionUtils.hasUsageStatsPermission(context)) {
                    // Without usage-stats permission, nothing is written and no broadcast is sent.
                    return null;
                }

                StorageStatsManager stats = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                if (storageManager == null || stats == null) {
                    return null;
                }

                List<StorageVolume> volumes = storageManager.getStorageVolumes();

                UserHandle appUser = android.os.Process.myUserHandle();
                long size = -1;

                for (StorageVolume volume : volumes) {
                    String uuidStr = volume.getUuid();
                    // Cache, data and app bytes are summed over every volume. A volume whose id is
                    // no UUID or whose query fails is skipped, and -1 is sent if none succeed.
                    try {
                        // A volume with no UUID is taken as the primary storage volume.
                        final UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                        StorageStats storageStats = stats.queryStatsForPackage(uuid, packageName, appUser);
                        // The first answering volume starts the sum from 0.
                        if (size == -1) {
                            size = 0;
                        }
                        size += storageStats.getCacheBytes();
                        size += storageStats.getDataBytes();
                        size += storageStats.getAppBytes();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception exception) {
                        // All else we don't care
                    }
                }
                sendSizeUpdate(size);
            }
            return null;
        }

        /**
         * Updates the row selected by package name; a failed update is only logged, and the
         * broadcast still goes out.
         */
        private void sendSizeUpdate(long size) {
            ContentValues values = new ContentValues();
            values.put("app_size", size);
            try {
                context.getContentResolver().update(Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP")), values, "package=?", new String[]{
                        packageName
                });
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            Intent intent = new Intent("APP_SIZE_ACTION");
            intent.putExtra("APP_PACKAGE_EXTRA", packageName);
            intent.putExtra("APP_SIZE_EXTRA", size);

            // Listeners receive the package name and the size, which can be -1 when no volume
            // answered.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return computeSize();
        }
    }
}
