/*
 * Keeps an app-list content provider, and optionally an app-usage provider, in step with the
 * packages installed on the device. syncAppList makes a full pass. If the stored list is empty or
 * unreadable, it rebuilds every row. Otherwise it compares stored version codes with installed
 * ones to insert new apps, update changed ones and delete rows whose package is gone, then
 * broadcasts an update action. syncPackage does the same for a single package. New rows start with
 * app_size -1, and changed rows hand size measurement to PackageSizeLoader.
 */
package com.gn.clean.codebase.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.base.BaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Updates user app information / location.
 */

public final class AppInfoSync extends BaseManager {

    /**
     * Used for the content resolver and this app's own package name; packageManager is assigned in
     * the constructor but not declared in this class, so it comes from BaseManager.
     */
    private Context context;

    public AppInfoSync(Context c) {
        super(c);
        context = c;
        packageManager = c.getPackageManager();
    }

    /**
     * Packages whose app usage records are marked as retained.
     */
    private static List<String> retainPackages = Arrays.asList("com.android.mms",
            "com.android.contacts",
            "com.android.defcontainer",
            "com.sonyericsson.textinput.uxp");

    /**
     * Update database with current application status.
     * Three cases at least: New app, Uninstall, and Updates.
     */
    public final void syncAppList() {
        // The usage URI may be null, and a null value turns off every usage step below; the
        // app-list URI is parsed with no null check.
        String contentUri = AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP");
        String contentUriUsage = AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE");

        /* Package status */
        List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0);
        ArrayList<ContentValues> vList_InsertList = new ArrayList<ContentValues>();
        // Stays null when there is no usage provider; every later use is guarded by the same
        // contentUriUsage null check.
        ArrayList<ContentValues> vList_RetainList = null;

        if (contentUriUsage != null) {
            vList_RetainList = new ArrayList<ContentValues>();
        }

        /*
         *  First, read from database (App-list provider) and map installed package to version code.
         */
        String[] vColumnProj = { "_id", // 0
                "package", // 1
                "ver_code" // 2
        };
        Uri contentProviderUri = Uri.parse(contentUri);
        // No selection, so the cursor holds every stored row; only package and ver_code are read
        // from it.
        Cursor c = context.getContentResolver().query(contentProviderUri, vColumnProj, null, null, null);

        /* No data - Go fetch applications as usual
         * Application list, no-cache scenario */
        if (c == null || c.getCount() == 0) {

            // A cursor with zero rows is still non-null and must be closed before taking the
            // rebuild path.
            if (c != null) {
                c.close();
            }

            // The whole usage table is cleared because the rebuild below re-inserts a usage row
            // for every app, which would otherwise duplicate old rows.
            if (contentUriUsage != null) {
                // Remove all previous records
                context.getContentResolver().delete(Uri.parse(contentUriUsage), null, null);
            }

            // Every installed app that isSystemPackage does not skip gets an insert row, plus a
            // usage row when a usage provider exists.
            for (ApplicationInfo appInfo : packageList) {

                // Skip this app and core system packages
                if (isSystemPackage(appInfo.packageName)) {
                    continue;
                }

                // If package info can no longer be read, buildInsertValues adds nothing and the
                // app is silently left out.
                buildInsertValues(appInfo, vList_InsertList);

                if (contentUriUsage != null) {
                    buildRetainValues(appInfo, vList_RetainList);
                }
            } // end for app info

        } else {
            /* There is application data - existing data set
             * Scans through existing cache and notify database to update apps that have changed */

            // Build an app code map
            HashMap<String, Integer> vMap_ExistingPackage2Code = new HashMap<String, Integer>();
            // Builds a package-to-stored-version map; if a package appears in two rows, the later
            // row read wins.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                vMap_ExistingPackage2Code.put(c.getString(c.getColumnIndex("package")), c.getInt(c.getColumnIndex("ver_code")));
                c.moveToNext();
            }

            // iterate through packages, insert if it's new, update if version changes.
            for (ApplicationInfo appInfo : packageList) {

                // Skip this app and core system packages
                if (isSystemPackage(appInfo.packageName)) {
                    continue;
                }

                // New app
                Integer versionCode = vMap_ExistingPackage2Code.get(appInfo.packageName);
                // A package with no stored row is treated as newly installed and gets the same
                // insert and usage rows as in a rebuild.
                if (versionCode == null) {

                    buildInsertValues(appInfo, vList_InsertList);

                    if (contentUriUsage != null) {
                        buildRetainValues(appInfo, vList_RetainList);
                    }

                } else {
                    // Gather info about version release.
                    try {
                        // The inner catch handles a package that vanished between listing and
                        // lookup, and the outer catch swallows runtime failures such as provider
                        // errors. The finally block removes the package from the map in every
                        // case, including the continue for an unchanged version, so the map ends
                        // up holding only stored packages that matched nothing installed.
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);

                            // Unboxes the stored Integer; for example, stored 12 and installed 12
                            // means nothing is written, while installed 13 rewrites name, code and
                            // update time.
                            if (packageInfo.versionCode == versionCode) {
                                continue;
                            }

                            ContentValues vValues = new ContentValues();

                            if (packageInfo.versionName != null) {
                                vValues.put("ver_name", packageInfo.versionName);
                            }
                            vValues.put("ver_code", packageInfo.versionCode);
                            vValues.put("last_update_time", packageInfo.lastUpdateTime);
                            // A new version can change the package size, so a fresh measurement is
                            // queued; it writes app_size later on its own.
                            PackageSizeLoader.getInstance(context).requestSizeUpdate(appInfo.packageName);

                            Uri updateUri = Uri.parse(contentUri);
                            // Matches the row by package name, not by _id.
                            context.getContentResolver().update(updateUri, vValues, "package=?", new String[]{appInfo.packageName});
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    } catch (RuntimeException ignored) {
                    } finally {
                        // Remove package after processed, to establish intersection data set
                        vMap_ExistingPackage2Code.remove(appInfo.packageName);
                    }
                }
            }

            // The cursor is closed only here on this branch, after the map has been used.
            c.close();

            /* All in the hash is not installed */
            if (vMap_ExistingPackage2Code.size() != 0) {
                // The keys left are stored packages with no matching installed, non-skipped
                // package. A row for a package that isSystemPackage skips is also never removed
                // from the map, so it is deleted here.
                for (String uninstalledPackage : vMap_ExistingPackage2Code.keySet()) {
                    context.getContentResolver().delete(Uri.parse(contentUri), "package=?", new String[]{uninstalledPackage});
                    if (contentUriUsage != null) {
                        context.getContentResolver().delete(Uri.parse(contentUriUsage), "package=?", new String[]{uninstalledPackage});
                    }
                }
            }
        }

        Uri vContentProviderUri;
        /* Perform Bulk Insert if we have new data */
        if (vList_InsertList.size() > 0) {
            // Inserts go to the app-list URI, read again from the same config key.
            ContentValues[] vValues = vList_InsertList.toArray(new ContentValues[vList_InsertList.size()]);
            vContentProviderUri = Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP"));
            context.getContentResolver().bulkInsert(vContentProviderUri, vValues);
        }

        /* Insert app usages */
        if (contentUriUsage != null && vList_RetainList.size() > 0) {
            ContentValues[] vValues = vList_RetainList.toArray(new ContentValues[vList_RetainList.size()]);
            vContentProviderUri = Uri.parse(contentUriUsage);
            context.getContentResolver().bulkInsert(vContentProviderUri, vValues);
        }

        // Sent after all provider writes on every call, even when nothing changed.
        Intent intent_AppUpdate = new Intent("com.gn.apk.appupdate");
        broadcast(intent_AppUpdate);
    }

    /**
     * Syncs a single package with the app list and app usage providers.
     */
    public final void syncPackage(String packageName) {

        // If the package is not installed, this outer catch ends the method before anything is
        // written, including the usage row.
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

            String applicationId = applicationInfo.packageName;
            // 0 for a non-system app, 1 for a system app with an installed update, 2 for a system
            // app that has not been updated; for example, flags with FLAG_SYSTEM and
            // FLAG_UPDATED_SYSTEM_APP give 1.
            int applicationType = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? 0 : (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ? 1 : 2;

            try {

                // If this lookup fails, the inner catch skips only the app-list step, and the
                // usage step below still runs.
                PackageInfo packageInfo = packageManager.getPackageInfo(applicationId, 0);

                Cursor cursor = null;

                try {

                    String[] vColumnProj = {"_id", // 0
                            "package", // 1
                            "ver_code" // 2
                    };

                    cursor = context.getContentResolver().query(Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP")), vColumnProj, "package=?", new String[]{
                            applicationInfo.packageName
                    }, null);

                    // A missing cursor, no rows, or a failed move to the first row all count as
                    // "not stored yet", so a full row is inserted.
                    if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {

                        ContentValues vValues = new ContentValues();
                        vValues.put("package", applicationId);
                        vValues.put("install_time", packageInfo.firstInstallTime);
                        vValues.put("last_update_time", packageInfo.lastUpdateTime);
                        vValues.put("app_name", applicationInfo.loadLabel(packageManager).toString());
                        vValues.put("app_type", applicationType);
                        vValues.put("ver_name", packageInfo.versionName);
                        vValues.put("ver_code", packageInfo.versionCode);
                        // -1 marks the size as unknown until the size request below writes the
                        // measured value.
                        vValues.put("app_size", -1);
                        Integer vAppLocation;
                        // 0 for a system app or one whose manifest says internal-only or
                        // unspecified; otherwise 1 while it sits on internal storage and 2 once
                        // FLAG_EXTERNAL_STORAGE is set, e.g. a preferExternal app moved to
                        // external storage gives 2.
                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && packageInfo.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY && packageInfo.installLocation != PackageInfo.INSTALL_LOCATION_UNSPECIFIED) {
                            vAppLocation = packageInfo.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY && (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != ApplicationInfo.FLAG_EXTERNAL_STORAGE ? 1 : 2;
                        } else {
                            // System apps, internal-only or unspecified location
                            vAppLocation = 0;
                        }
                        vValues.put("install_location", vAppLocation);

                        context.getContentResolver().insert(Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP")), vValues);
                        PackageSizeLoader.getInstance(context).requestSizeUpdate(applicationId);

                    } else {

                        // Only a version-code change triggers an update; a same-code reinstall
                        // leaves the row as it is.
                        if (packageInfo.versionCode != cursor.getInt(cursor.getColumnIndex("ver_code"))) {

                            ContentValues values = new ContentValues();
                            if (packageInfo.versionName != null) {
                                values.put("ver_name", packageInfo.versionName);
                            }
                            values.put("ver_code", packageInfo.versionCode);
                            values.put("last_update_time", packageInfo.lastUpdateTime);
                            PackageSizeLoader.getInstance(context).requestSizeUpdate(applicationInfo.packageName);
                            // Targets the row by appending its _id to the provider URI, unlike
                            // syncAppList, which selects by package.
                            Uri updateUri_App = Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP") + "/" + cursor.getInt(cursor.getColumnIndex("_id")));
                            context.getContentResolver().update(updateUri_App, values, null, null);
                        }

                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // Update App usage retaining settings
            String contentUriUsage = AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE");
            // Without a usage provider, the app-list sync is all this method does.
            if (contentUriUsage == null) {
                return;
            }

            Cursor cursor2 = null;
            try {
                String[] vColumnProj = {
                        "_id", // 0
                        "package" // 1
                };

                cursor2 = context.getContentResolver().query(Uri.parse(contentUriUsage), vColumnProj, "package=?", new String[]{
                        packageName
                }, null);

                // A usage row is only added when missing; an existing row's retain flag is never
                // changed here.
                if (cursor2 == null || cursor2.getCount() == 0) {
                    ContentValues vValues = new ContentValues();

                    vValues.put("package", packageName);
                    // retain is true only for packages in retainPackages.
                    vValues.put("retain", retainPackages.contains(packageName));
                    context.getContentResolver().insert(Uri.parse(contentUriUsage), vValues);
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Returns true when any broadcast receiver registered for the push receive action belongs to
     * the given package; any exception from the query yields false.
     */
    public final boolean hasPushReceiver(String packageName) {
        // <action android:name="com.google.android.c2dm.intent.RECEIVE" />
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        try {
            List<ResolveInfo> matches = packageManager.queryBroadcastReceivers(intent, 0);
            for (ResolveInfo info : matches) {
                if (info.activityInfo.packageName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Builds one usage row for the package, with retain true only for packages in retainPackages.
     */
    private static void buildRetainValues(ApplicationInfo appInfo, ArrayList<ContentValues> retainList) {

        ContentValues vValues = new ContentValues();
        vValues.put("package", appInfo.packageName);
        vValues.put("retain", retainPackages.contains(appInfo.packageName));
        retainList.add(vValues);
    }

    /**
     * Writes the same columns and location and type rules as the insert path of syncPackage, but
     * does not request a size, so rows built here keep app_size -1 until another request measures
     * them.
     */
    private void buildInsertValues(ApplicationInfo appInfo, ArrayList<ContentValues> valuesList) {

        String packageName = appInfo.packageName;
        int type = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? 0 : (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ? 1 : 2;

        try {

            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            ContentValues vValues = new ContentValues();
            vValues.put("package", packageName);
            vValues.put("install_time", packageInfo.firstInstallTime);
            vValues.put("last_update_time", packageInfo.lastUpdateTime);
            vValues.put("app_name", appInfo.loadLabel(packageManager).toString());
            vValues.put("app_type", type);
            vValues.put("ver_name", packageInfo.versionName);
            vValues.put("ver_code", packageInfo.versionCode);
            vValues.put("app_size", -1);

            Integer vAppLocation;
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && packageInfo.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY && packageInfo.installLocation != PackageInfo.INSTALL_LOCATION_UNSPECIFIED) {
                vAppLocation = packageInfo.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY && (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != ApplicationInfo.FLAG_EXTERNAL_STORAGE ? 1 : 2;
            } else {
                // System apps, internal-only or unspecified location
                vAppLocation = 0;
            }
            vValues.put("install_location", vAppLocation);

            valuesList.add(vValues);

        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Skips this app itself, the core "android" package and any package whose name starts with
     * com.android.providers.
     */
    private boolean isSystemPackage(String packageName) {
        return packageName.equals(context.getPackageName()) || packageName.equals("android") || packageName.startsWith("com.android.providers");
    }
}
