/*
 * Runs automatic and user-started hibernation, which walks apps from a content-provider list
 * through their system app-details screens one at a time while an overlay window covers the
 * display. Screen-off posts hibernateIfIdle after 3 minutes on a static handler, backed by an
 * exact alarm that reaches onStartCommand, and screen-on cancels both. hibernateIfIdle checks the
 * screen, accessibility service, device admin and keyguard, then opens HibernateAutoBlackActivity.
 * A bound client reaches startHibernation through LocalBinder, which shows the overlay, registers
 * CleanResultReceiver and opens the first package. Each result broadcast advances to the next
 * package or ends in cancelHibernation, which resets the state the run shares.
 */
package com.gn.codebase.memorybooster.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;

import com.gn.clean.codebase.service.CleanAccessibilityService;
import com.gn.clean.codebase.util.PermissionUtils;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.activity.HibernateAutoBlackActivity;
import com.gn.codebase.memorybooster.util.ForegroundServices;
import com.gn.codebase.memorybooster.view.DeepCleanItemView;
import com.gn.codebase.memorybooster.receiver.HibernateAdminReceiver;
import com.gn.codebase.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Also acts as the DeepCleanItemView cancel listener, so a user cancel arrives in onCancel.
 */
public class HibernateService extends Service implements DeepCleanItemView.CancelListener {
    /**
     * Static and shared by every instance. It is set false after an automatic run completes, which
     * stops screen-off from scheduling another. It is set back to true on screen-on when the
     * preference is on, and on each onCreate.
     */
    public static boolean autoHibernateEnabled = true;
    private final IBinder binder = new LocalBinder();
    /**
     * Binder returned to bound clients.
     */
    public final class LocalBinder extends Binder {
        /**
         * Gives bound clients direct access to the running service instance.
         */
        public final HibernateService service = HibernateService.this;
    }
    /**
     * Static, so every instance posts to the same queue; removeCallbacksAndMessages(null) in
     * CleanResultReceiver clears every runnable posted here, including a pending hibernation and
     * cancelRunnable.
     */
    private static final Handler handler = new Handler();
    /**
     * Window added over the screen during a run: a plain black View for type 2, a
     * DeepCleanItemView otherwise, and null when no run is shown. Its class is how later code
     * tells an automatic run from a manual one.
     */
    private View overlayView;
    private BroadcastReceiver resultReceiver;

    /**
     * Notified from cancelHibernation each time a run ends, whatever the reason.
     */
    public HibernateStopListener stopListener;

    public interface HibernateStopListener {
        void onHibernateStopped();
    }

    /**
     * Set by hibernateIfIdle to the app the user last used and kept, so startHibernation with type
     * 2 can leave that app out too. It is reset to null at each idle check.
     */
    private String foregroundPackage;

    /**
     * Activity that opens each settings screen with request code 7, so cancelHibernation can close
     * that screen with finishActivity(7).
     */
    private Activity hostActivity;
    /**
     * Queue of package names still to visit; hibernateNext always takes from index 0.
     */
    private ArrayList<String> pendingPackages;
    /**
     * Set by onCancel; the next finished result then ends the run instead of moving on.
     */
    private boolean cleaningPaused;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;

    /**
     * Reads package names from the provider whose URI is in the config and keeps those apps that
     * are neither in the stopped state nor running a foreground service. A row whose package is no
     * longer installed is deleted from the provider. A null or empty cursor yields an empty list.
     */
    private static ArrayList<String> getPackagesToHibernate(Context context) {
        ArrayList<String> packages = new ArrayList<>();
        String[] columns = {"_id", "package"};

        String url = AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_HIBERNATE_LIST");

        Uri uri = Uri.parse(url);

        Cursor cursor = context.getContentResolver().query(uri,
                columns, null, null, null);

        if (null != cursor) {
            if (0 == cursor.getCount()) {
                cursor.close();
                return packages;
            }
            cursor.moveToFirst();

            Set<String> foreground = ForegroundServices.getForegroundPackages(context);

            while (!cursor.isAfterLast()) {
                String packageName = cursor.getString(cursor.getColumnIndex("package"));

                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    // FLAG_STOPPED marks an app that is already stopped, so there is nothing left
                    // to hibernate.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != ApplicationInfo.FLAG_STOPPED) {
                        // Exclude foreground services
                        if (foreground.size() == 0 || !foreground.contains(packageInfo.applicationInfo.packageName)) {
                            packages.add(packageInfo.applicationInfo.packageName);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // The app is gone, so its row is removed and the loop goes on with the next
                    // row.
                    context.getContentResolver().delete(
                            Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                            "package" + "=?", new String[]{packageName});
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return packages;
    }

    /**
     * Screen on/off broadcasts reach only a receiver registered at runtime, which onCreate
     * registers and onDestroy unregisters.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // When screen turned on, stop the hibernator so that it doesn't hibernate right after the screen turns on.
                // Other posts stay: a pending overlay removal must still run.
                handler.removeCallbacks(hibernateRunnable);
                // The backup alarm is cancelled too, so neither trigger fires once the user is
                // back.
                alarmManager.cancel(alarmIntent);
                if (AppConfig.instance.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate), false)) {
                    autoHibernateEnabled = true;
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Cancel any hibernation in progress when the screen turns off
                if (overlayView != null) {
                    cancelHibernation();
                }
                // Only schedule when auto hibernate is enabled and not paused
                if (AppConfig.instance.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate), false)
                        && autoHibernateEnabled) {

                    // As screen is turned off, start the hibernator after some time
                    handler.postDelayed(hibernateRunnable, 180000); // 3 minutes
                    // Back up the handler with an alarm shortly after the delay
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // The alarm fires 198,000 ms after screen-off, 18 s after the 180,000 ms
                        // handler delay, and delivers ACTION_HIBERNATE to onStartCommand.
                        // Whichever trigger runs first cancels the other in hibernateIfIdle.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 198000, alarmIntent);
                    } else {
                        // From KitKat, set may be deferred, so setExact keeps the backup on time.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 198000, alarmIntent);
                    }
                }

            }
        }
    };

    @Override
    public void onCreate() {
        autoHibernateEnabled = true;

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same PendingIntent is used to set and to cancel the alarm; FLAG_UPDATE_CURRENT keeps
        // one intent for request code 0.
        alarmIntent = PendingIntent.getService(this, 0, new Intent(this, HibernateService.class).setAction(ACTION_HIBERNATE), PendingIntent.FLAG_UPDATE_CURRENT);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // A pending hibernation and a running one end with the service.
        handler.removeCallbacks(hibernateRunnable);
        if (overlayView != null) {
            cancelHibernation();
        }
        // Nulling alarmIntent after cancelling it means a later pass does not cancel it again.
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
            alarmIntent = null;
        }
        unregisterReceiver(screenReceiver);
    }

    /**
     * Action the backup alarm delivers to onStartCommand.
     */
    private static final String ACTION_HIBERNATE = "com.gn.Hibernate";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can bring a null intent, which only keeps the service running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_HIBERNATE)) {
                hibernateIfIdle();
            }
        }
        return START_STICKY;
    }

    // Starts hibernation
    private Runnable hibernateRunnable = new Runnable() {
        @Override
        public final void run() {
            hibernateIfIdle();
        }
    };

    /**
     * Shared entry point for the handler and the alarm. It clears both triggers first, so at most
     * one check runs per screen-off. It then stops if the screen is interactive, or if the
     * accessibility service is off, the device admin is inactive, or the keyguard is secure.
     */
    private void hibernateIfIdle() {
        handler.removeCallbacks(hibernateRunnable);
        // Also cancel alarmManager
        alarmManager.cancel(alarmIntent);

        // Do not hibernate if the screen has been turned on meanwhile
        if (ViewUtils.isScreenInteractive(this)) {
            return;
        }

        foregroundPackage = null;

        boolean isHibernationReady = PermissionUtils.isAccessibilityServiceEnabled(this, CleanAccessibilityService.class)
                && HibernateAdminReceiver.isAdminActive(this)
                && !((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
        if (isHibernationReady) {
            ArrayList<String> packages = getPackagesToHibernate(this);
            // The foreground exclusion runs only when its preference is on: the top task below
            // Lollipop, usage stats from then on.
            if (AppConfig.instance.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate_foreground), false)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    //noinspection deprecation
                    List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
                    if (runningTasks != null && !runningTasks.isEmpty()) {
                        foregroundPackage = runningTasks.get(0).topActivity.getPackageName();
                    }
                } else {
                    // Pick the most recently used app of the last 3 minutes, other than this one
                    UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                    long now = System.currentTimeMillis();
                    long finishTime = now - 180000;
                    List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, finishTime, now);

                    if (stats != null && stats.size() > 0) {
                        // Keyed by last-used time, so lastKey gives the newest entry, and two apps
                        // with the same time keep only the one put last. For example, times 100,
                        // 250 and 180 pick the app used at 250.
                        SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
                        for (UsageStats usageStat : stats) {
                            if (!usageStat.getPackageName().equals(getPackageName()))
                                sortedMap.put(usageStat.getLastTimeUsed(), usageStat);
                        }
                        if (!sortedMap.isEmpty()) {
                            foregroundPackage = sortedMap.get(sortedMap.lastKey()).getPackageName();
                        }
                    }
                }
            }
            if (foregroundPackage != null) {
                // This removal counts only for the check below; startHibernation rebuilds the list
                // and removes the field again for type 2.
                packages.remove(foregroundPackage);
            }

            if (packages.size() > 0) {
                //start hibernate activity
                Intent intent = new Intent(getApplicationContext(), HibernateAutoBlackActivity.class);
                // NEW_TASK is required to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Posted 3,000 ms after onCancel, so a run still ends if no finished result arrives.
     */
    private Runnable cancelRunnable = new Runnable() {
        @Override
        public final void run() {
            cancelHibernation();
        }
    };

    /**
     * Handles the result broadcasts while a run is active. A finished result moves on to the next
     * package unless a cancel is pending. A not-supported result, a left-settings result and the
     * last finished result all end in cancelHibernation.
     */
    final class CleanResultReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("ACTION_CLEANED_FINISHED".equals(intent.getAction())) {
                if (cleaningPaused) {
                    // After a cancel request, the finished result ends the run at once. This drops
                    // every post on the shared handler, including the pending cancelRunnable, then
                    // falls through to cancelHibernation.
                    handler.removeCallbacksAndMessages(null);
                } else if (!hibernateNext()) {
                    //Hibernate finished successfully
                    if (!(overlayView instanceof DeepCleanItemView)) {
                        // A plain black overlay marks an automatic run; once it completes,
                        // screen-off schedules no new run until the screen comes on again.
                        autoHibernateEnabled = false;
                    }
                } else {
                    // Another settings screen is open, so the run continues and the receiver stays
                    // registered.
                    return;
                }
            } else if ("ACTION_CLEAN_NOT_SUPPORTED".equals(intent.getAction())) {
                // The dialog is shown only for the manual overlay. The builder's context is the
                // service, so the window is set to TYPE_TOAST to be shown outside an activity.
                if (overlayView != null && overlayView instanceof DeepCleanItemView) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HibernateService.this,
                            AppConfig.instance.getPreferences().getInt(
                                    "KEY_DIALOG_THEME", R.style.AppCompatAlertDialogMemoryBoosterStyle));
                    builder.setTitle(R.string.hibernate_automation_fail_dialog_title)
                            .setMessage(R.string.hibernate_automation_fail_dialog_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens a mail app with a fixed subject and the device model
                                    // and OS release; it starts only if some app can handle the
                                    // intent.
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                            Uri.fromParts(
                                                    "mailto", "feedback@mail.example", null));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Hibernation not supported");
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Model: " + Build.MODEL + "\n\nOS: " + Build.VERSION.RELEASE);
                                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(emailIntent);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
                    alertDialog.show();
                }
            } else if ("ACTION_CLEAN_LEAVE_SETTINGS".equals(intent.getAction())) {
            } else {
                return;
            }
            // Finished, not supported or settings left: stop hibernating
            cancelHibernation();
        }
    }

    /**
     * Takes packages from the front of the queue until one opens its app-details screen. Each try
     * first broadcasts type 2 with whether it is the last one; if opening fails, it broadcasts -1
     * and goes on with the next package. Returns true when a screen opened and false once the
     * queue is empty. For example, with queue [a, b], if a fails then b opens, is flagged last,
     * and true is returned.
     */
    private boolean hibernateNext() {
        while (pendingPackages.size() > 0) {
            String next = pendingPackages.get(0);
            pendingPackages.remove(0);
            Intent intent = new Intent("ACTION_ACCESSIBILITY_TYPE");
            intent.putExtra("EXTRA_ACCESSIBILITY_TYPE", 2);
            intent.putExtra("EXTRA_IS_LAST_ONE", pendingPackages.size() == 0);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            try {
                Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + next));
                // NO_HISTORY keeps the settings screen out of the back stack once it is left;
                // request code 7 pairs with finishActivity(7) in cancelHibernation.
                localIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                hostActivity.startActivityForResult(localIntent, 7);
                hostActivity.overridePendingTransition(0, 0);

                // Only the manual overlay shows progress: the app's label in the theme color and
                // bold, plus its icon. Any error here is ignored and does not stop the run.
                if (overlayView instanceof DeepCleanItemView) {
                    DeepCleanItemView itemView = (DeepCleanItemView) overlayView;
                    try {
                        String title = itemView.getContext().getPackageManager().getPackageInfo(next, 0)
                                .applicationInfo.loadLabel(itemView.getContext().getPackageManager()).toString();

                        String text = String.format(itemView.getContext().getString(R.string.hibernate_hibernating_progress), title);
                        // The spans cover the first place the label occurs in the formatted text.
                        int start = text.indexOf(title);
                        int end = start + title.length();

                        Spannable spannable = new SpannableString(text);
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.theme_memory_booster_primary));
                        spannable.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                        spannable.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        itemView.deepCleanProgress.setText(spannable);

                        Drawable icon = itemView.getContext().getPackageManager().getApplicationIcon(next);
                        itemView.appIcon.setImageDrawable(icon);
                    } catch (Exception ignored) {
                    }
                }
                return true;
            } catch (Exception e) {
                intent = new Intent("ACTION_ACCESSIBILITY_TYPE");
                intent.putExtra("EXTRA_ACCESSIBILITY_TYPE", -1);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        return false;
    }

    /**
     * Starts a run hosted by activity. Type 2 shows a plain black overlay and leaves out the app
     * excluded by the last idle check; any other type shows a DeepCleanItemView in the given
     * button colors, with cancels reported to onCancel. Returns false with nothing shown when no
     * package is pending, and false after cleanup when none could be opened.
     */
    public final boolean startHibernation(Activity activity, int type, int buttonColorNormal, int buttonColorPressed) {
        cleaningPaused = false;

        pendingPackages = getPackagesToHibernate(this);
        if (type == 2 && foregroundPackage != null) {
            pendingPackages.remove(foregroundPackage);
        }
        if (pendingPackages.size() == 0) {
            return false;
        } else {
            hostActivity = activity;
            resultReceiver = new CleanResultReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_CLEANED_FINISHED");
            intentFilter.addAction("ACTION_CLEAN_NOT_SUPPORTED");
            intentFilter.addAction("ACTION_CLEAN_LEAVE_SETTINGS");
            // Registered before the first package is opened, so its result is not missed.
            LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // A leftover overlay from an earlier run is removed first; IllegalArgumentException
            // means it was no longer attached.
            if (overlayView != null) {
                try {
                    windowManager.removeView(overlayView);
                } catch (IllegalArgumentException ignored) {
                } finally {
                    overlayView = null;
                }
            }
            if (type == 2) {
                overlayView = new View(this);
                overlayView.setBackgroundColor(Color.BLACK);
            } else {
                overlayView = new DeepCleanItemView(this, buttonColorNormal, buttonColorPressed);
                ((DeepCleanItemView) overlayView).setOnHibernateCancelledListener(this);
            }
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // The animation is set before addView, which applies the parameters.
            if (type != 2) {
                layoutParams.windowAnimations = android.R.style.Animation_Translucent;
            }
            windowManager.addView(overlayView, layoutParams);
            if (!hibernateNext()) {
                cancelHibernation();
                return false;
            }
            return true;
        }
    }

    /**
     * Called when the user cancels from DeepCleanItemView. It marks the run paused so the next
     * finished result ends it, broadcasts type 3, and posts cancelRunnable after 3,000 ms as a
     * fallback.
     */
    @Override
    public final void onCancel() {
        cleaningPaused = true;

        Intent intent = new Intent("ACTION_ACCESSIBILITY_TYPE");
        intent.putExtra("EXTRA_ACCESSIBILITY_TYPE", 3);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        handler.postDelayed(cancelRunnable, 3000);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    /**
     * Ends a run: it closes the settings screen opened with request code 7, notifies stopListener,
     * resets the pause flag and host, and unregisters the result receiver. The overlay is removed
     * later on the handler.
     */
    private void cancelHibernation() {
        if (hostActivity != null) {
            hostActivity.finishActivity(7);
        }
        if (stopListener != null) {
            stopListener.onHibernateStopped();
        }
        cleaningPaused = false;
        hostActivity = null;
        // Removal waits 400 ms on the shared handler. onDestroy removes only hibernateRunnable, so
        // this post still runs after the service is destroyed.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (overlayView != null) {
                    WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    try {
                        windowManager.removeView(overlayView);
                    } catch (IllegalArgumentException ignored) {
                    } finally {
                        overlayView = null;
                    }
                }
            }
        }, 400);
        try {
            // Unregister errors are ignored, and the field is cleared either way, so the next run
            // registers a fresh receiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        } catch (Exception ignored) {
        } finally {
            resultReceiver = null;
        }
    }
}
