/*
 * Hosts hibernation behind an all-black screen that starts while the display is off. It closes at
 * once if the screen is already interactive; otherwise it wakes the display with window flags and
 * binds to the hibernate service. One second after binding, if the screen is on, it asks the
 * service to start hibernation with 2, -1, -1. If the screen is still off, or that start fails, it
 * finishes without animation and locks the screen, and it also locks and finishes when the service
 * reports a stop.
 */
package com.gn.codebase.memorybooster.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.gn.codebase.memorybooster.receiver.HibernateAdminReceiver;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.util.ViewUtils;

/** Activity with a black screen to host an automatic hibernate operation */
public class HibernateAutoBlackActivity extends Activity
  implements HibernateService.HibernateStopListener {

  /**
   * Static and created when the class loads; onDestroy clears every callback and message queued on
   * it.
   */
  private static final Handler handler = new Handler();
  private HibernateService service;
  private ServiceConnection serviceConnection;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // recreated by the system: lock the screen and close
    if (savedInstanceState != null) {
      // After a system recreation, the screen is locked instead of resuming the hibernation.
      HibernateAdminReceiver.lockScreen(this);
      finish();
      return;
    }

    // close myself if screen is in interactive state (on)
    if (ViewUtils.isScreenInteractive(HibernateAutoBlackActivity.this)) {
      finish();
      return;
    }

    getWindow()
      .addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // keep screen on
          | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // dismiss key guard
          | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // show when lock screen
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    // set a black layout
    View blackLayout = new View(this);
    blackLayout.setBackgroundColor(Color.BLACK);
    setContentView(blackLayout);

    // bind to HibernateService
    serviceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
          // get reference of the bound service
          HibernateService.LocalBinder binder = (HibernateService.LocalBinder) boundService;
          // Kept in a field so the delayed check and onDestroy can reach the service after this
          // callback returns.
          service = binder.service;
          service.stopListener = HibernateAutoBlackActivity.this;
          // start hibernating after one second if the screen is on by then
          handler.postDelayed(
            new Runnable() {
              @Override
              public void run() {
                if (ViewUtils.isScreenInteractive(HibernateAutoBlackActivity.this)
                && service != null) {
                  // A failed start ends the same way as the screen-off branch below: finish
                  // without animation, then lock.
                  if (!service.startHibernation(
                    HibernateAutoBlackActivity.this,
                    2,
                    -1,
                    -1)) {
                    finish();
                    overridePendingTransition(0, 0);
                    HibernateAdminReceiver.lockScreen(HibernateAutoBlackActivity.this);
                  }
                  return;
                }
                finish();
                overridePendingTransition(0, 0);
                HibernateAdminReceiver.lockScreen(HibernateAutoBlackActivity.this);
              }
            },
            1000);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          // do nothing
        }
      };
    bindService(new Intent(this, HibernateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    // Dropping the pending one-second check keeps it from running against a destroyed activity.
    handler.removeCallbacksAndMessages(null);
    // Null when onCreate exited before binding, in which case there is nothing to unbind.
    if (serviceConnection != null) {
      if (service != null) {
        service.stopListener = null;
      }
      unbindService(serviceConnection);
    }
    super.onDestroy();
  }

  @Override
  public final void onHibernateStopped() {
    if (this != null) {
      // Locks the screen before finishing, as the other exits after binding do.
      HibernateAdminReceiver.lockScreen(this);
      for (int i = 0; i < 30; i++) overridePendingTransition(0, 0);
      finish();
    }
  }
}
