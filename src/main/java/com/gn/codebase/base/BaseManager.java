/*
 * Keeps the context it was built with and sends each intent through LocalBroadcastManager, so only
 * receivers registered with that manager in this process get it.
 */
package com.gn.codebase.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the monitors, the cleaner and the sync: keeps the package manager and a running flag, and
 * sends results as local broadcasts.
 */
public abstract class BaseManager {

    protected PackageManager packageManager;
    /**
     * Volatile, so a change written on one thread is seen by reads on other threads.
     */
    protected volatile boolean isRunning;
    private final Context appContext;

    public BaseManager(Context context) {
        appContext = context;
        packageManager = context.getPackageManager();
    }

    protected final void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
}
