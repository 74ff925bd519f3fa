/*
 * Runs an automatic hibernation while its screen is shown. It first checks the accessibility
 * service, then wakes and unlocks the display, starts the hibernate service if a preference allows
 * it, and binds to that service. Once bound, it registers itself as the stop listener and asks the
 * service to start hibernation with the argument 1 and the theme's primary colour. The service
 * calls onHibernateStopped when the run ends, which closes the activity, and onDestroy detaches
 * the listener and unbinds.
 */
package com.gn.codebase.memorybooster.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.gn.clean.codebase.service.CleanAccessibilityService;
import com.gn.clean.codebase.util.PermissionUtils;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.util.ViewUtils;

/** Activity to host an automatic hibernate operation */
public class HibernateAutoActivity extends AppCompatActivity
        implements HibernateService.HibernateStopListener {

    /**
     * Set from the binder once the connection is made and null until then, so teardown checks it
     * before clearing the listener.
     */
    protected HibernateService service;
    /**
     * Assigned only when setup reaches the bind step, so onDestroy uses it to tell whether there
     * is anything to unbind.
     */
    protected ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // recreated by the system: just close
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // allow only if accessibility service is enabled
        if (!PermissionUtils.isAccessibilityServiceEnabled(this, CleanAccessibilityService.class)) {
            // Without the accessibility service, the activity tells the user and closes before
            // setting any window flags or binding.
            Toast.makeText(
                    this,
                    R.string.hibernate_accessibility_hibernate_auto,
                    Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }

        getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // keep screen on
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // dismiss key guard
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // show when lock screen
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_hibernate_auto);

        // start HibernateService
        if (AppConfig.instance.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate), false))
            startService(new Intent(this, HibernateService.class));

        // bind to HibernateService
        serviceConnection =
                new ServiceConnection() {
                    @Override
                    public final void onServiceConnected(ComponentName className, IBinder boundService) {
                        // get reference of the bound service
                        HibernateService.LocalBinder binder = (HibernateService.LocalBinder) boundService;
                        // The cast assumes the service returns its LocalBinder from onBind, so
                        // binding works only within this process.
                        service = binder.service;
                        service.stopListener = HibernateAutoActivity.this;
                        // On false the user gets a toast and the activity closes; on true it stays
                        // open until the service reports the stop.
                        if (!service.startHibernation(
                                HibernateAutoActivity.this,
                                1,
                                ViewUtils.getPrimaryColor(HibernateAutoActivity.this),
                                ViewUtils.getPrimaryColor(HibernateAutoActivity.this))) {
                            Toast.makeText(
                                    HibernateAutoActivity.this,
                                    R.string.hibernate_no_app_can_hibernate,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        }
                    }

                    @Override
                    public final void onServiceDisconnected(ComponentName className) {
                        // do nothing
                    }
                };
        // BIND_AUTO_CREATE creates the service if it is not running, so binding succeeds even when
        // the preference left it unstarted.
        bindService(new Intent(this, HibernateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The early exits in onCreate leave this null, and unbinding a connection that was never
        // bound throws IllegalArgumentException.
        if (serviceConnection != null) {
            if (service != null) {
                // Clearing the listener stops the service from calling back into a destroyed
                // activity.
                service.stopListener = null;
            }
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public final void onHibernateStopped() {
        if (this != null) {
            // overridePendingTransition(0, 0) asks for no enter or exit animation on the finish
            // that follows.
            for (int i = 0; i < 30; i++) overridePendingTransition(0, 0);
            finish();
        }
    }
}
