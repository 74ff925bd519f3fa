/*
 * The static instance holds the configuration bundle and a Preferences wrapper over the default
 * shared preferences, so any code can read content URIs and settings through AppConfig.instance
 * once it is set. Reads go straight to SharedPreferences with the caller's defaults, and writes
 * are applied with apply().
 */
package com.gn.codebase.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The app's configuration: the content URIs it was set up with, keyed by name, and its default
 * shared preferences. The Application creates the one instance at start.
 */
public final class AppConfig {

    /**
     * Stays null until assigned, as MemoryBoosterApplication.onCreate does; reading it before then
     * dereferences null.
     */
    public static AppConfig instance;

    private final Bundle config;
    private final Preferences preferences;

    public AppConfig(Context context, Bundle config) {
        this.config = config;
        this.preferences = new Preferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * A key that was never set gives null from getString.
     */
    public Bundle getConfig() {
        // Returns the bundle itself, so a change made by one caller is seen by every other caller.
        return config;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public static final class Preferences {
        private final SharedPreferences prefs;

        Preferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        public int getInt(String key, int defValue) {
            return prefs.getInt(key, defValue);
        }

        /**
         * 0 when the key is unset.
         */
        public long getLong(String key) {
            return prefs.getLong(key, 0);
        }

        public String getString(String key, String defValue) {
            return prefs.getString(key, defValue);
        }

        public void putBoolean(String key, boolean value) {
            // apply() updates memory at once and writes to disk in the background, so a read right
            // after the call already sees the new value.
            prefs.edit().putBoolean(key, value).apply();
        }

        public void putLong(String key, long value) {
            prefs.edit().putLong(key, value).apply();
        }
    }
}
