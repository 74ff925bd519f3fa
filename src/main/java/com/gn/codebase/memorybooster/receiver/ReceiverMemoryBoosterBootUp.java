/*
 * On each broadcast it receives, schedules the app's alarm through AlarmScheduler and, only when
 * the auto-hibernate preference is on (default off), starts HibernateService.
 */
package com.gn.codebase.memorybooster.receiver;

import android.content.Context;
import android.content.Intent;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.memorybooster.task.AlarmScheduler;

public class ReceiverMemoryBoosterBootUp extends com.gn.codebase.receiver.BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmScheduler alarmScheduler = new AlarmScheduler(context.getApplicationContext());
        // The alarm is scheduled on every receive, whatever the hibernate preference says.
        alarmScheduler.scheduleAlarm();


        // If auto hibernate is enabled, start the hibernate service
        if (AppConfig.instance.getPreferences().getBoolean(context.getString(R.string.pref_key_auto_hibernate), false)) {
            Intent serviceIntent = new Intent(context, HibernateService.class);
            // Starting the service makes its onCreate register the screen on/off listener that
            // drives automatic hibernation.
            context.startService(serviceIntent);
        }
    }
}
