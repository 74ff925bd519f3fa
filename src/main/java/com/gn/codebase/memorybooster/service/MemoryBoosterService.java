/*
 * Runs one memory check and clean pass, then may post a high-memory reminder. Each start gets the
 * shared MemoryCleaner and MemoryMonitor, and the CpuMonitor when asked. It registers local
 * receivers for their update broadcasts and then starts the monitor and the cleaner. The first
 * memory update decides on the reminder and stops the service. onDestroy unregisters the receivers
 * and, from KitKat on, reschedules the alarm through AlarmScheduler.
 */
package com.gn.codebase.memorybooster.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.gn.clean.codebase.service.BaseCleanService;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.activity.MemoryDetailActivity;
import com.gn.codebase.memorybooster.task.AlarmScheduler;
import com.gn.codebase.memorybooster.task.CpuMonitor;
import com.gn.codebase.memorybooster.task.MemoryCleaner;
import com.gn.codebase.memorybooster.task.MemoryMonitor;

public class MemoryBoosterService extends BaseCleanService {
    private CpuMonitor cpuMonitor;

    private MemoryCleaner memoryTracker;

    private MemoryMonitor memoryMonitor;

    /**
     * Read from EXTRA_NEED_CPU (default true); it decides both whether cpuReceiver is registered
     * and whether onDestroy unregisters it. A null intent leaves the previous value, which is
     * false in a new instance.
     */
    private boolean needCpu;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(memoryReceiver);
        if (needCpu) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cpuReceiver);
        }
        // The alarm is rescheduled here only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Reschedule the alarm
            AlarmScheduler alarmScheduler = new AlarmScheduler(this);
            alarmScheduler.scheduleAlarm();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            needCpu = intent.getBooleanExtra("EXTRA_NEED_CPU", true);
            if (needCpu) {
                cpuMonitor = CpuMonitor.getInstance(getApplicationContext());
            }
        }


        memoryTracker = MemoryCleaner.getInstance(getApplicationContext());
        memoryMonitor = MemoryMonitor.getInstance(getApplicationContext());

        // Receivers are registered on each start command.
        LocalBroadcastManager.getInstance(this).registerReceiver(memoryReceiver, new IntentFilter("com.gn.memory.totalupdate"));
        if (needCpu) {
            LocalBroadcastManager.getInstance(this).registerReceiver(cpuReceiver, new IntentFilter("com.gn.cpuupdate"));
        }

        // Started after registration, so the first update reaches memoryReceiver.
        memoryMonitor.startUpdate();
        memoryTracker.startCleaning();
        // START_NOT_STICKY: the system does not recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    private BroadcastReceiver memoryReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The reminder preference defaults to on.
            if (AppConfig.instance.getPreferences().getBoolean(getString(R.string.pref_key_high_memory_remind), true)) {

                // The timestamp is in wall-clock ms, 0 when no clean was made. Reminders stay off
                // for 12 hours (43,200,000 ms) after a clean.
                long sleepTime = AppConfig.instance.getPreferences().getLong("KEY_CLEAN_SLEEP_TIMESTAMP");
                long currentTime = System.currentTimeMillis();
                if (currentTime - sleepTime > AlarmManager.INTERVAL_HALF_DAY) {
                    long usedMemory = intent.getLongExtra("mem_used", 0);
                    long totalMemory = intent.getLongExtra("mem_total", 0);
                    // A zero total would divide by zero below, so the update is skipped; this
                    // return also skips stopSelf.
                    if (totalMemory == 0) {
                        return;
                    }
                    String highMemoryValue = AppConfig.instance.getPreferences().getString(getString(R.string.pref_key_high_memory_value), "2");
                    // Threshold from the preference: "1" gives 90, "2" (the default) gives 85, and
                    // any other value gives 80.
                    int max = 80;
                    if (highMemoryValue.equals("1")) {
                        max = 90;
                    } else if (highMemoryValue.equals("2")) {
                        max = 85;
                    }
                    // The percentage is a truncated integer. For example, 3,450 used of 4,000
                    // gives 86, above 85, so the reminder is posted; 3,400 gives 85, which is not
                    // above it.
                    int progress = (int) (usedMemory * 100 / totalMemory);
                    if (progress > max) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MemoryBoosterService.this)
                                .setSmallIcon(R.drawable.ic_notification_high_memory).setContentTitle(getString(R.string.notification_high_memory_title))
                                .setContentText(getString(R.string.notification_high_memory_text))
                                .setTicker(getString(R.string.notification_high_memory_title))
                                .setOngoing(false).setAutoCancel(true).setCategory(Notification.CATEGORY_STATUS);
                        Intent resultIntent = new Intent(MemoryBoosterService.this, MemoryDetailActivity.class);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        resultIntent.setAction(Intent.ACTION_MAIN);
                        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                        TaskStackBuilder.create(MemoryBoosterService.this).addNextIntentWithParentStack(resultIntent);

                        // The stack builder adds MemoryDetailActivity with its parent stack, so
                        // going back from the notification passes through the parents. Request
                        // code 1 with FLAG_UPDATE_CURRENT keeps a single PendingIntent.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MemoryBoosterService.this);

                        // Adds the Intent that starts the Activity, with its parent stack
                        stackBuilder.addNextIntentWithParentStack(resultIntent);
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

                        builder.setContentIntent(resultPendingIntent);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // The fixed id 1000 means a later reminder replaces an earlier one.
                        notificationManager.notify(1000, builder.build());
                    }
                }
            }
            // Any update that gets this far ends the service, whether or not a reminder was
            // posted.
            MemoryBoosterService.this.stopSelf();
        }
    };

    private BroadcastReceiver cpuReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            int cpuUsage = intent.getIntExtra("cpu_usage", 0);

            int cpuTemperature = intent.getIntExtra("cpu_temperature", 24);

        }
    };
}
