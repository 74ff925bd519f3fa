/*
 * Schedules and cancels alarms that start MemoryBoosterService through AlarmManager on the
 * elapsed-realtime clock. Both methods build the same service Intent with request code 0 and flags
 * 0, so the PendingIntent passed to cancel matches the one registered by scheduleAlarm. Before
 * KitKat one repeating alarm is set; from KitKat on a single exact alarm is set, and another
 * scheduleAlarm call is needed for each further run. Exceptions from either method are swallowed.
 */
package com.gn.codebase.memorybooster.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.gn.codebase.memorybooster.service.MemoryBoosterService;

public final class AlarmScheduler {

    private AlarmManager alarmManager;
    private Context context;

    public AlarmScheduler(final Context context) {
        super();
        this.context = context;
        this.alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
    }

    public final void scheduleAlarm() {
        try {
            final Intent intent = new Intent(this.context, MemoryBoosterService.class);
            final PendingIntent pIntent = PendingIntent.getService(this.context, 0, intent, 0);
            // Every 15 minutes
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // ELAPSED_REALTIME does not wake the device, and the first run is due at once,
                // then every fifteen minutes.
                this.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
            } else {
                this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
            }
        } catch (final Exception e) {}
    }

    public final void cancelAlarm() {
        try {
            final Intent intent = new Intent(this.context, MemoryBoosterService.class);
            final PendingIntent pIntent = PendingIntent.getService(this.context, 0, intent, 0);
            this.alarmManager.cancel(pIntent);
        } catch (final Exception e) {}
    }
}
