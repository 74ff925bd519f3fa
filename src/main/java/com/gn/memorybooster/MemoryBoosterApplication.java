/*
 * Fills the configuration bundle with four content URIs under the keys the rest of the code reads,
 * publishes it as AppConfig.instance, and then runs AppInfoSync.syncAppList on a named background
 * thread.
 */
package com.gn.memorybooster;

import android.app.Application;
import android.os.Bundle;

import com.gn.clean.codebase.app.AppInfoSync;
import com.gn.codebase.config.AppConfig;

/**
 * Sets up the configuration with the standalone provider's tables, then brings the app tables in
 * step with the installed packages off the main thread.
 */
public class MemoryBoosterApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Bundle config = new Bundle();
        config.putString("CONTENT_URI_KEY_APP", "content://com.gn.memorybooster.standalone.provider/app_info");
        config.putString("CONTENT_URI_KEY_APP_USAGE", "content://com.gn.memorybooster.standalone.provider/app_usage");
        config.putString("CONTENT_URI_KEY_WHITE_LIST", "content://com.gn.memorybooster.standalone.provider/white_list");
        config.putString("CONTENT_URI_KEY_HIBERNATE_LIST", "content://com.gn.memorybooster.standalone.provider/hibernate_list");
        // Assigned before the sync thread starts and before any activity is created, so both find
        // the configuration in place.
        AppConfig.instance = new AppConfig(this, config);

        // A plain thread keeps the package scan off the main thread, and onCreate returns without
        // waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new AppInfoSync(MemoryBoosterApplication.this).syncAppList();
            }
        }, "AppInfoSync").start();
    }
}
