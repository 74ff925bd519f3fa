/*
 * Static helpers the Robolectric tests use to drive the app. They clear the app's singletons
 * between tests, wait for or rerun the start-up sync, and fake installed packages, running
 * services and per-process memory. They also read and write the provider's tables through the
 * content resolver. Everything goes through the one application Robolectric creates for a test, so
 * a test should call resetSingletons before building anything. The await and run helpers advance
 * the main looper that the app's callbacks are posted on.
 */
package com.gn.memorybooster;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.clean.codebase.app.AppIconCache;
import com.gn.clean.codebase.app.PackageSizeLoader;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.memorybooster.task.CpuMonitor;
import com.gn.codebase.memorybooster.task.MemoryCleaner;
import com.gn.codebase.memorybooster.task.MemoryMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** What the tests share: the app's tables, installed packages, running services, waiting. */
public final class TestSupport {

    /**
     * Base URI of the app's content provider; each table URI below appends its table name to it.
     */
    public static final String AUTHORITY = "content://com.gn.memorybooster.standalone.provider/";
    public static final Uri APP_INFO = Uri.parse(AUTHORITY + "app_info");
    public static final Uri APP_USAGE = Uri.parse(AUTHORITY + "app_usage");
    public static final Uri WHITE_LIST = Uri.parse(AUTHORITY + "white_list");
    public static final Uri HIBERNATE_LIST = Uri.parse(AUTHORITY + "hibernate_list");

    private TestSupport() {
    }

    /**
     * Robolectric builds a fresh application for each test, so the object returned here differs
     * from test to test.
     */
    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's singletons keep the context of the test that made them: start each test anew,
     * once the app's start-up sync is done.
     */
    public static void resetSingletons() throws InterruptedException {
        // The sync thread may still be using the singletons, so they are cleared only after it
        // ends.
        awaitStartSync();
        for (Class<?> type : new Class<?>[]{MemoryCleaner.class, MemoryMonitor.class, CpuMonitor.class,
                PackageSizeLoader.class, AppIconCache.class}) {
            // Nulling the static field named instance lets the next access create a new object on
            // the current context; each listed class must have that field, or ReflectionHelpers
            // throws.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // Both maps are static and outlive a test, so they are emptied by hand.
        AppIconCache.icons.clear();
        ProcessMemory.privateDirtyKb.clear();
    }

    /** Waits for the sync that the app starts in the background. */
    public static void awaitStartSync() throws InterruptedException {
        // Threads are found by name, so every thread called AppInfoSync is waited for; when there
        // is none, the method returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AppInfoSync")) {
                // Waits at most 5 s per thread, then carries on without error even if the sync is
                // still running.
                thread.join(5000);
            }
        }
    }

    /** The app's own start with the packages installed now: configuration, then the sync. */
    public static void restartApp() throws InterruptedException {
        awaitStartSync();
        ((MemoryBoosterApplication) context()).onCreate();
        // The onCreate above starts a new sync, which is waited for here so callers see its
        // result.
        awaitStartSync();
    }

    /** Binding reaches the real service, as on Android, which creates it for the binding. */
    public static HibernateService serveHibernateService() {
        // setupService creates the service and runs its onCreate.
        HibernateService service = Robolectric.setupService(HibernateService.class);
        // Registers the service's own binder for this component, so a bindService call for
        // HibernateService is answered with that binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), HibernateService.class), service.onBind(null));
        return service;
    }

    public static PackageInfo install(String packageName, String label, int flags) {
        // Every package installed here gets version code 1 and version name 1.0.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        // The label goes into both name and nonLocalizedLabel, so the label read back through the
        // package manager is this string.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(context().getPackageManager()).installPackage(info);
        // Each package gets a plain blue icon, so code that loads icons always finds one.
        shadowOf(context().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        return info;
    }

    public static ActivityManager.RunningServiceInfo service(String packageName, int pid) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // Each running service is named after its package with .Service appended, is marked
        // started, and is active since 0.
        info.service = new ComponentName(packageName, packageName + ".Service");
        info.pid = pid;
        info.started = true;
        info.activeSince = 0;
        return info;
    }

    public static void setServices(ActivityManager.RunningServiceInfo... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo info : services) {
            list.add(info);
        }
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow's list is replaced rather than added to, so each call sets the whole set of
        // running services.
        shadowOf(am).setServices(list);
    }

    public static Uri insert(Uri table, String... keyValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and every value is stored as a string.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return context().getContentResolver().insert(table, values);
    }

    public static int count(Uri table, String selection, String... args) {
        // A query the provider refuses throws before a cursor exists; otherwise the cursor is
        // closed in every case.
        Cursor cursor = context().getContentResolver().query(table, null, selection, args, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static double number(Uri table, String column, String packageName) {
        Cursor cursor = context().getContentResolver().query(table, new String[]{column}, "package=?", new String[]{packageName}, null);
        try {
            // number expects a row for this package, while value below answers null when no row
            // matches.
            cursor.moveToFirst();
            return cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    public static String value(Uri table, String column, String packageName) {
        Cursor cursor = context().getContentResolver().query(table, new String[]{column}, "package=?", new String[]{packageName}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Runs the main looper and lets background tasks work until the condition holds (5 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 10 ms looper time give the 5 s; the 5 ms real sleep between rounds lets
        // background threads run before the next check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        // Reached only after the last of the 500 checks has failed.
        fail("condition not reached");
    }

    public static void run(long millis) {
        // Advances the main looper's clock by millis and runs every task due within that time,
        // with no condition to stop early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** True when a TextView under root shows exactly this text. */
    public static boolean shows(View root, String text) {
        // The match is exact and also covers subclasses of TextView such as Button; the search is
        // depth-first and stops at the first hit.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String text(View root, int id) {
        // Throws NullPointerException if no view has the id, and ClassCastException if the view is
        // not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Robolectric's activity manager holds no process memory: this shadow gives each pid some. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        /**
         * Maps pid to kilobytes; the map is static, so resetSingletons clears it between tests.
         */
        public static final Map<Integer, Integer> privateDirtyKb = new HashMap<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One result per pid, in the order the pids were given.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                Integer kb = privateDirtyKb.get(pids[i]);
                // Only dalvikPrivateDirty is filled: a pid with no entry reports 0 kB, and every
                // other field stays 0.
                infos[i].dalvikPrivateDirty = kb == null ? 0 : kb;
            }
            return infos;
        }
    }
}
