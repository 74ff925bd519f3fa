/*
 * Collects the package names of running services that are in the foreground or run in a persistent
 * process, and adds one fixed package name every time. The HashSet keeps one entry per package
 * even when it has several such services.
 */
package com.gn.codebase.memorybooster.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ForegroundServices {

    public static Set<String> getForegroundPackages(Context context) {
        final Set<String> foregroundPkgs = new HashSet<>();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports.
        final List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : serviceList) {
            String pkgName = info.service.getPackageName();
            if(info.foreground || (info.flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0)
                foregroundPkgs.add(pkgName);
        }
        //android wear
        foregroundPkgs.add("com.google.android.wearable.app");
        return foregroundPkgs;
    }
}
