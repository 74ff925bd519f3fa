/*
 * Robolectric tests for the app's background work, driven by broadcasts, service calls and direct
 * sync calls. A boot broadcast must arm a reminder alarm for MemoryBoosterService and start
 * HibernateService. The running reminder turns each memory update into notification 1000, or no
 * notification, depending on the threshold, the last clean and the remind preference. Package add,
 * replace and remove broadcasts are handed straight to the manifest's receivers and then checked
 * against the APP_INFO and APP_USAGE tables and the size broadcast. AppInfoSync reconciles the
 * same tables against the package manager. Each test starts from reset singletons; results are
 * read through TestSupport helpers, waiting with await where the work finishes later.
 */
package com.gn.codebase.memorybooster.receiver;

import static com.gn.memorybooster.TestSupport.APP_INFO;
import static com.gn.memorybooster.TestSupport.APP_USAGE;
import static com.gn.memorybooster.TestSupport.await;
import static com.gn.memorybooster.TestSupport.context;
import static com.gn.memorybooster.TestSupport.count;
import static com.gn.memorybooster.TestSupport.insert;
import static com.gn.memorybooster.TestSupport.install;
import static com.gn.memorybooster.TestSupport.number;
import static com.gn.memorybooster.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.gn.clean.codebase.app.AppInfoSync;
import com.gn.codebase.memorybooster.activity.MemoryDetailActivity;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.memorybooster.service.MemoryBoosterService;
import com.gn.memorybooster.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Boot, the high-memory reminder, package changes and package sizes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Gathers every "APP_SIZE_ACTION" local broadcast once listenForSizes has registered; JUnit
     * builds a new instance for each test, so the list starts empty every time.
     */
    private final List<Intent> sizes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test so state that one test builds in shared singletons is not met by
        // the next.
        TestSupport.resetSingletons();
    }

    /**
     * The shadow lets tests read back, and clear, the alarms the code scheduled.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootSetsTheReminderAlarmAndStartsAutoHibernation() {
        // Read before the broadcast so the expected trigger can be computed: 900000 ms after this
        // is 15 minutes.
        long now = SystemClock.elapsedRealtime();
        // Auto hibernation is switched on first, because this test expects the boot path to start
        // HibernateService.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_key_auto_hibernate", true).commit();
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.run(10);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The alarm runs on the elapsed clock, so it must fire exactly 900000 ms (15 minutes)
        // after the moment read before the broadcast.
        assertEquals(now + 900000L, alarm.getTriggerAtMs());
        // The pending intent stored in the alarm must target MemoryBoosterService.
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MemoryBoosterService.class.getName(), reminder.getComponent().getClassName());
        assertEquals(HibernateService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Starts the reminder by hand, with the CPU extra false, and returns it only after it has
     * stopped itself. Notifications from its first real reading are cancelled so later checks see
     * only what remindsAt causes.
     */
    private MemoryBoosterService startReminder() throws Exception {
        // Soon after boot, with no clean ever made.
        ServiceController<MemoryBoosterService> controller = Robolectric.buildService(MemoryBoosterService.class,
                new Intent(context(), MemoryBoosterService.class).putExtra("EXTRA_NEED_CPU", false));
        MemoryBoosterService service = controller.create().startCommand(0, 1).get();
        // The service reads the real memory once, then stops itself.
        await(() -> shadowOf(service).isStoppedBySelf());
        notifications().cancelAll();
        return service;
    }

    /**
     * Sends a total update with mem_total 1000 and mem_used at ten times the percent, so
     * remindsAt(86) sends 860 of 1000, then reports whether notification 1000 exists. Cancelling
     * first ties the answer to this one broadcast, and sendBroadcastSync has the receiver run
     * before the check.
     */
    private static boolean remindsAt(long usedPercent) {
        notifications().cancelAll();
        LocalBroadcastManager.getInstance(context()).sendBroadcastSync(new Intent("com.gn.memory.totalupdate")
                .putExtra("mem_used", usedPercent * 10).putExtra("mem_total", 1000L));
        return shadowOf(notifications()).getNotification(1000) != null;
    }

    @Test
    public void reminderPostsAboveTheChosenThresholdAndReschedules() throws Exception {
        MemoryBoosterService service = startReminder();

        // Guards the premise that the clock stays under half a day since boot, the "soon after
        // boot" state that startReminder sets up.
        assertTrue(SystemClock.elapsedRealtime() < AlarmManager.INTERVAL_HALF_DAY);
        // With the default threshold, 86 percent reminds and 85 does not, so the default line lies
        // between them.
        assertTrue(remindsAt(86));
        assertTrue(!remindsAt(85));
        // Posts once more so that the notification's content intent can be read; tapping it must
        // open MemoryDetailActivity.
        remindsAt(86);
        Intent shown = shadowOf(shadowOf(notifications()).getNotification(1000).contentIntent).getSavedIntents()[0];
        assertEquals(MemoryDetailActivity.class.getName(), shown.getComponent().getClassName());

        // Threshold value "1" lifts the line so that 90 is quiet and 91 reminds; value "3" below
        // lowers it so that 80 is quiet and 81 reminds.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("pref_key_high_memory_value", "1").commit();
        assertTrue(!remindsAt(90));
        assertTrue(remindsAt(91));
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("pref_key_high_memory_value", "3").commit();
        assertTrue(!remindsAt(80));
        assertTrue(remindsAt(81));

        // Cleaned within the last 12 hours, or the reminder off: nothing.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("KEY_CLEAN_SLEEP_TIMESTAMP", System.currentTimeMillis()).commit();
        assertTrue(!remindsAt(99));
        // A clean 13 hours ago, as before a reboot, holds it back no longer.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("KEY_CLEAN_SLEEP_TIMESTAMP", System.currentTimeMillis() - 13 * 3600000L).commit();
        assertTrue(remindsAt(99));
        // A zero timestamp removes the clean's hold, so only the remind preference, now off, keeps
        // the 99 percent case silent.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("KEY_CLEAN_SLEEP_TIMESTAMP", 0)
                .putBoolean("pref_key_high_memory_remind", false).commit();
        assertTrue(!remindsAt(99));

        // Emptying the alarm list first means the alarm read after onDestroy can only be the one
        // the destroyed service scheduled.
        alarms().getScheduledAlarms().clear();
        service.onDestroy();
        Intent next = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MemoryBoosterService.class.getName(), next.getComponent().getClassName());
    }

    /** Delivers the broadcast to the receivers that the manifest registers for it. */
    private static void deliver(Intent intent) {
        // Each receiver matched from the manifest has onReceive called directly on the test
        // thread; any work it hands off still has to be awaited.
        for (BroadcastReceiver receiver : shadowOf(context()).getReceiversForIntent(intent)) {
            receiver.onReceive(context(), intent);
        }
    }

    private void listenForSizes() {
        // Registered with LocalBroadcastManager, so only broadcasts sent through the local manager
        // reach the sizes list.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sizes.add(intent);
            }
        }, new IntentFilter("APP_SIZE_ACTION"));
    }

    @Test
    public void addedPackageIsSyncedAndMeasured() throws Exception {
        listenForSizes();
        PackageInfo info = install("com.example.added", "Added", 0);
        StorageManager storage = (StorageManager) context().getSystemService(Context.STORAGE_SERVICE);
        // A mounted primary volume; the stats below are registered under its UUID, for the added
        // package and this user only.
        StorageVolume volume = new StorageVolumeBuilder("internal", new File("/data"), "Internal",
                Process.myUserHandle(), "mounted").setIsPrimary(true).build();
        shadowOf(storage).addStorageVolume(volume);
        // 1000 + 200 + 30 = 1230, the size that the table and the size broadcast must both carry.
        StorageStats stats = new StorageStats();
        stats.codeBytes = 1000;
        stats.dataBytes = 200;
        stats.cacheBytes = 30;
        shadowOf((StorageStatsManager) context().getSystemService(Context.STORAGE_STATS_SERVICE))
                .addStorageStats(UUID.fromString(volume.getUuid()), "com.example.added", Process.myUserHandle(), stats);
        // A stale row for the same package: afterwards there must still be one row, now named
        // "Added", so the sync updates rather than duplicates.
        insert(APP_INFO, "package", "com.example.added", "app_name", "Stale");
        // The size task runs at once, as it may before the sync's next line on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        // Both the size broadcast and the usage row are awaited, since each arrives on its own
        // path.
        await(() -> sizes.size() == 1 && count(APP_USAGE, "package=?", "com.example.added") == 1);
        assertEquals(1, count(APP_INFO, "package=?", "com.example.added"));
        assertEquals("Added", value(APP_INFO, "app_name", "com.example.added"));
        assertEquals("1.0", value(APP_INFO, "ver_name", "com.example.added"));
        // A package installed with flags 0 gets app_type "0"; the system package in the next test
        // gets 2.
        assertEquals("0", value(APP_INFO, "app_type", "com.example.added"));
        assertEquals(info.versionCode, (int) number(APP_INFO, "ver_code", "com.example.added"));
        // The sum of the volume's app, data and cache bytes.
        assertEquals(1230, number(APP_INFO, "app_size", "com.example.added"), 0);
        assertEquals(1230L, sizes.get(0).getLongExtra("APP_SIZE_EXTRA", 0));
        // retain=0 for this ordinary package; the replaced system package below must get retain=1.
        assertEquals(1, count(APP_USAGE, "package=? and retain=0", "com.example.added"));
    }

    @Test
    public void replacedSystemPackageIsRetainedAndRemovedPackageIsDeleted() throws Exception {
        install("com.android.contacts", "Contacts", android.content.pm.ApplicationInfo.FLAG_SYSTEM);
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.android.contacts")));
        // The usage row and the app_type are awaited separately, because they may land at
        // different times.
        await(() -> count(APP_USAGE, "package=?", "com.android.contacts") == 1);
        assertEquals(1, count(APP_USAGE, "package=? and retain=1", "com.android.contacts"));
        await(() -> count(APP_INFO, "package=? and app_type=2", "com.android.contacts") == 1);

        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.contacts")));
        // With no await, the rows for the removed package must already be gone once
        // TestSupport.run returns.
        TestSupport.run(10);
        assertEquals(0, count(APP_INFO, "package=?", "com.android.contacts"));
        assertEquals(0, count(APP_USAGE, "package=?", "com.android.contacts"));

        // This app's own package is left alone.
        insert(APP_INFO, "package", context().getPackageName());
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + context().getPackageName())));
        TestSupport.run(10);
        assertEquals(1, count(APP_INFO, "package=?", context().getPackageName()));
    }

    @Test
    public void secondSyncInsertsUpdatesAndDeletes() throws Exception {
        install("com.example.kept", "Kept", 0);
        install("com.example.updated", "Updated", 0);
        install("com.example.removed", "Removed", 0);
        // Called on the test thread and checked at once, so syncAppList must finish its writes
        // before it returns.
        new AppInfoSync(context()).syncAppList();
        assertEquals(3, count(APP_INFO, "package like 'com.example.%'"));

        // The returned PackageInfo is changed to version 2 / "2.0" and installed again, replacing
        // the earlier entry.
        PackageInfo update = install("com.example.updated", "Updated", 0);
        update.versionCode = 2;
        update.versionName = "2.0";
        shadowOf(context().getPackageManager()).installPackage(update);
        shadowOf(context().getPackageManager()).removePackage("com.example.removed");
        install("com.example.new", "New", 0);
        // The second sync must add the new package to both tables, update the changed version,
        // delete the removed package from both tables and leave one row for the unchanged one.
        new AppInfoSync(context()).syncAppList();

        assertEquals(1, count(APP_INFO, "package=?", "com.example.new"));
        assertEquals(1, count(APP_USAGE, "package=?", "com.example.new"));
        assertEquals("2.0", value(APP_INFO, "ver_name", "com.example.updated"));
        assertEquals(0, count(APP_INFO, "package=?", "com.example.removed"));
        assertEquals(0, count(APP_USAGE, "package=?", "com.example.removed"));
        assertEquals(1, count(APP_INFO, "package=?", "com.example.kept"));
    }
}
