/*
 * Fetches app icons from the package manager and keeps them in a static map keyed by package name,
 * so each installed app's icon is fetched at most once per process and then set straight onto an
 * ImageView. getInstance builds the one instance lazily and keeps the package manager of the first
 * context it receives.
 */
package com.gn.clean.codebase.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons of installed apps, loaded once from the package manager and kept by package name.
 */
public final class AppIconCache {

    public static final Map<String, Drawable> icons = new HashMap<>();

    private static AppIconCache instance;

    private final PackageManager packageManager;

    private AppIconCache(Context context) {
        packageManager = context.getPackageManager();
    }

    public static synchronized AppIconCache getInstance(Context context) {
        if (instance == null) {
            instance = new AppIconCache(context);
        }
        return instance;
    }

    /**
     * A package that is not installed leaves the view as it is.
     */
    public final void loadIcon(String packageName, ImageView view) {
        Drawable icon = icons.get(packageName);
        if (icon == null) {
            try {
                icon = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            // Only icons that were found are stored, so a package that is not installed is looked
            // up again on every call.
            icons.put(packageName, icon);
        }
        view.setImageDrawable(icon);
    }
}
