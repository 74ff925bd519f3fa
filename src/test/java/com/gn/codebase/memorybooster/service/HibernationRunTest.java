/*
 * Robolectric tests that drive CleanAccessibilityService, HibernateService and the hibernation
 * activities through whole runs. Settings screens are played as window-state events whose source
 * is a tree of test-built Node objects. The EventSource shadow makes every event return the tree
 * that play stores in a static field, so play must set it before each dispatch. The service finds
 * buttons by label, using labels that settingsLabels supplies for the Settings package. Clicks are
 * counted on the nodes, and outcomes are read from local result broadcasts, window-manager
 * overlays, started activities, alarms, toasts and the keyguard.
 */
package com.gn.codebase.memorybooster.service;

import static com.gn.memorybooster.TestSupport.HIBERNATE_LIST;
import static com.gn.memorybooster.TestSupport.context;
import static com.gn.memorybooster.TestSupport.insert;
import static com.gn.memorybooster.TestSupport.install;
import static com.gn.memorybooster.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityRecord;
import android.widget.Button;
import android.widget.TextView;

import com.gn.clean.codebase.service.CleanAccessibilityService;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.activity.HibernateAutoActivity;
import com.gn.codebase.memorybooster.activity.HibernateAutoBlackActivity;
import com.gn.codebase.memorybooster.receiver.HibernateAdminReceiver;
import com.gn.codebase.memorybooster.view.DeepCleanItemView;
import com.gn.memorybooster.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hibernation runs. The Settings app is the host's: its screens are played here by accessibility
 * events and nodes that the test builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HibernationRunTest.EventSource.class)
public class HibernationRunTest {

    /**
     * The package that events must carry to count as Settings screens; setUp installs it,
     * registers its details activity and gives it labels.
     */
    private static final String SETTINGS = "com.android.settings";
    private HibernateService service;
    private CleanAccessibilityService accessibility;
    /**
     * Result actions from the local "ACTION_CLEANED_FINISHED", "ACTION_CLEAN_NOT_SUPPORTED" and
     * "ACTION_CLEAN_LEAVE_SETTINGS" broadcasts, in arrival order.
     */
    private final List<String> results = new ArrayList<>();

    /** Events carry the node tree of the screen that the test plays. */
    @Implements(AccessibilityRecord.class)
    public static class EventSource {
        /**
         * Static and shared by every event; it stays set across tests, but play always overwrites
         * it before dispatching.
         */
        static AccessibilityNodeInfo source;

        @Implementation
        protected AccessibilityNodeInfo getSource() {
            return source;
        }
    }

    /** A node of a played Settings screen. */
    static final class Node extends AccessibilityNodeInfo {
        /**
         * Stored fields the overrides return in place of the platform's own node state.
         */
        final String cls;
        final String label;
        final String id;
        Node parent;
        final List<Node> children = new ArrayList<>();
        /**
         * Counts ACTION_CLICK requests only; tests assert on it to see which node the service
         * pressed.
         */
        int clicks;

        Node(String cls, String label, String id, Node... children) {
            this.cls = cls;
            this.label = label;
            this.id = id;
            // Each child is linked back to this node, so getParent can climb from a matched label
            // to the clickable node that holds it.
            for (Node child : children) {
                child.parent = this;
                this.children.add(child);
            }
        }

        @Override
        public CharSequence getClassName() {
            return cls;
        }

        @Override
        public AccessibilityNodeInfo getParent() {
            return parent;
        }

        @Override
        public boolean performAction(int action) {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                clicks++;
            }
            // Reports success for every action, clicks or not.
            return true;
        }

        /**
         * Left empty so that nodes the service recycles stay usable and keep their click counts.
         */
        @Override
        public void recycle() {
        }

        /**
         * Depth-first walk that adds this node, then searches the children. A node matches when
         * its label contains the text (so "Force" would match "Force stop") or its id equals
         * viewId exactly. Each public lookup passes null for the other criterion, so only one of
         * them applies.
         */
        private void collect(String text, String viewId, List<AccessibilityNodeInfo> out) {
            if ((text != null && label != null && label.contains(text)) || (viewId != null && viewId.equals(id))) {
                out.add(this);
            }
            for (Node child : children) {
                child.collect(text, viewId, out);
            }
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> out = new ArrayList<>();
            collect(text, null, out);
            return out;
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> out = new ArrayList<>();
            collect(null, viewId, out);
            return out;
        }
    }

    private static Node button(String label) {
        return new Node("android.widget.Button", label, null);
    }

    /**
     * Stores the screen as every event's source, then hands a TYPE_WINDOW_STATE_CHANGED event with
     * the given package and class straight to the service. TestSupport.run(10) follows so the
     * service's reaction is in place before the caller asserts.
     */
    private void play(String packageName, String cls, Node screen) {
        EventSource.source = screen;
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(cls);
        accessibility.onAccessibilityEvent(event);
        TestSupport.run(10);
    }

    /** The details screen's force stop, its confirm dialog, then the details screen again. */
    private Node forceStop() {
        Node stop = button("Force stop");
        play(SETTINGS, "InstalledAppDetails", new Node("android.widget.FrameLayout", null, null, stop));
        Node ok = button("OK");
        play(SETTINGS, "android.app.AlertDialog", new Node("android.widget.FrameLayout", null, null, ok));
        assertEquals(1, ok.clicks);
        play(SETTINGS, "InstalledAppDetails", new Node("android.widget.FrameLayout", null, null, button("Force stop")));
        return stop;
    }

    /**
     * Resources that know only four names, and only for the Settings package. getIdentifier
     * returns the base value plus the name's index, so "force_stop" gives base + 2; getString
     * subtracts the base and reads the label at that index, giving "Force stop". Any other name or
     * package gets 0.
     */
    private static Resources settingsLabels(Context context) {
        final List<String> names = Arrays.asList("storage_settings", "clear_cache_btn_text", "force_stop", "dlg_ok");
        final List<String> labels = Arrays.asList("Storage", "Clear cache", "Force stop", "OK");
        Resources base = context.getResources();
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                return SETTINGS.equals(packageName) && names.contains(name) ? 0x7f990000 + names.indexOf(name) : 0;
            }

            @Override
            public String getString(int id) {
                return labels.get(id - 0x7f990000);
            }
        };
    }

    /**
     * Marks accessibility on and lists this app's CleanAccessibilityService, in package/class
     * form, among the enabled services.
     */
    private void enableAccessibility() {
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context().getPackageName() + "/" + CleanAccessibilityService.class.getName());
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Gives the test a HibernateService instance to hold for the run.
        service = TestSupport.serveHibernateService();

        // The host's Settings app: its details screen and its labels.
        install(SETTINGS, "Settings", 0);
        ComponentName details = new ComponentName(SETTINGS, SETTINGS + ".InstalledAppDetails");
        // The details activity and its filter make an ACTION_APPLICATION_DETAILS_SETTINGS intent
        // with package data resolve to Settings.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(details, filter);
        // Settings resource lookups now return the English labels from settingsLabels.
        ShadowPackageManager.resources.put(SETTINGS, settingsLabels(context()));

        accessibility = Robolectric.setupService(CleanAccessibilityService.class);
        // Connected by hand, since the test calls the service directly rather than through the
        // system.
        accessibility.onServiceConnected();

        IntentFilter reports = new IntentFilter("ACTION_CLEANED_FINISHED");
        reports.addAction("ACTION_CLEAN_NOT_SUPPORTED");
        reports.addAction("ACTION_CLEAN_LEAVE_SETTINGS");
        LocalBroadcastManager.getInstance(context()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, reports);
    }

    /**
     * Sends the mode through sendBroadcastSync, so the service has it before the next event is
     * played.
     */
    private static void setType(int type) {
        LocalBroadcastManager.getInstance(context()).sendBroadcastSync(
                new Intent("ACTION_ACCESSIBILITY_TYPE").putExtra("EXTRA_ACCESSIBILITY_TYPE", type));
    }

    /**
     * Every view added through the window manager, read from its shadow.
     */
    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * First DeepCleanItemView among the added views, or null once the overlay has been removed.
     */
    private static DeepCleanItemView overlay() {
        for (View view : overlays()) {
            if (view instanceof DeepCleanItemView) {
                return (DeepCleanItemView) view;
            }
        }
        return null;
    }

    @Test
    public void autoActivityNeedsTheAccessibilityService() {
        // Without accessibility enabled, the activity must show the explaining toast and finish on
        // creation.
        HibernateAutoActivity activity = Robolectric.buildActivity(HibernateAutoActivity.class).setup().get();
        assertEquals("Turn on the accessibility service of Memory Booster to hibernate apps", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoActivityWithNothingToHibernateCloses() {
        enableAccessibility();
        // Accessibility is on but the hibernate list is empty, so the activity must report that
        // there is nothing to do and finish.
        HibernateAutoActivity activity = Robolectric.buildActivity(HibernateAutoActivity.class).setup().get();
        TestSupport.run(10);
        assertEquals("No app can be hibernated", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoActivityForceStopsEachListedAppUnderTheOverlay() {
        enableAccessibility();
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        insert(HIBERNATE_LIST, "package", "com.example.alpha");
        insert(HIBERNATE_LIST, "package", "com.example.beta");

        // Two listed apps, hibernated in list order under the overlay, whose progress text names
        // the current app.
        HibernateAutoActivity activity = Robolectric.buildActivity(HibernateAutoActivity.class).setup().get();
        TestSupport.run(10);
        DeepCleanItemView overlay = overlay();
        TextView progress = overlay.findViewById(R.id.deep_clean_progress);
        assertEquals("Hibernating Alpha", progress.getText().toString());
        // Each app's details screen is opened for a result with "package:" data naming it.
        assertEquals("package:com.example.alpha", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());

        Node stop = forceStop();
        assertEquals(1, stop.clicks);
        // One finished report after the first force stop, and the run moves on to Beta.
        assertEquals(Arrays.asList("ACTION_CLEANED_FINISHED"), results);
        assertEquals("Hibernating Beta", progress.getText().toString());
        assertEquals("package:com.example.beta", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());

        forceStop();
        assertTrue(activity.isFinishing());
        // The activity finishes first; the overlay is gone only after a further 400 ms.
        run(400);
        assertNull(overlay());
        // A run from this activity leaves the auto hibernation flag on, whereas the black run
        // below turns it off.
        assertTrue(HibernateService.autoHibernateEnabled);
    }

    @Test
    public void overlayCancelStopsTheRun() {
        enableAccessibility();
        install("com.example.alpha", "Alpha", 0);
        insert(HIBERNATE_LIST, "package", "com.example.alpha");
        HibernateAutoActivity activity = Robolectric.buildActivity(HibernateAutoActivity.class).setup().get();
        TestSupport.run(10);

        Button cancel = overlay().findViewById(R.id.clean_button);
        // Cancelling does not end the run at once: the button shows "Cancelling…" and the activity
        // finishes only after 3000 ms.
        cancel.performClick();
        assertEquals("Cancelling…", cancel.getText().toString());
        assertFalse(activity.isFinishing());
        run(3000);
        assertTrue(activity.isFinishing());
        run(400);
        assertNull(overlay());

        // The screen going off ends a run too, and its overlay goes even when the screen is soon on.
        activity = Robolectric.buildActivity(HibernateAutoActivity.class).setup().get();
        TestSupport.run(10);
        assertTrue(overlay() != null);
        // Screen off ends the run; the screen coming back on 100 ms later must not keep the
        // overlay.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(100);
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run(400);
        assertTrue(activity.isFinishing());
        assertNull(overlay());
    }

    @Test
    public void screenOffArmsAutoHibernationThatLocksTheScreenAtTheEnd() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_key_auto_hibernate", true).commit();
        enableAccessibility();
        install("com.example.alpha", "Alpha", 0);
        insert(HIBERNATE_LIST, "package", "com.example.alpha");
        PowerManager power = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        DevicePolicyManager policy = (DevicePolicyManager) context().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Not ready: this app is no device admin, so nothing starts.
        shadowOf(power).setIsInteractive(false);
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(180000);
        assertNull(shadowOf(context()).getNextStartedActivity());

        // Screen on cancels what screen off armed.
        shadowOf(policy).setActiveAdmin(new ComponentName(context(), HibernateAdminReceiver.class));
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(10);
        // With the admin active, screen off arms an alarm, and screen on must remove it.
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm() != null);
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run(10);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        run(180000);
        assertNull(shadowOf(context()).getNextStartedActivity());

        // A screen off left alone for 180000 ms starts HibernateAutoBlackActivity and leaves no
        // alarm behind.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(180000);
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals(HibernateAutoBlackActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // The black run: once the screen is on, the app is force stopped, then the screen locks.
        HibernateAutoBlackActivity black = Robolectric.buildActivity(HibernateAutoBlackActivity.class, started).setup().get();
        // The black run waits for an interactive screen, then opens the listed app's details
        // screen.
        shadowOf(power).setIsInteractive(true);
        run(1000);
        assertEquals("package:com.example.alpha", shadowOf(black).getNextStartedActivityForResult().intent.getDataString());
        forceStop();
        assertTrue(black.isFinishing());
        // At the end of the black run the app is force stopped, the screen is locked and the auto
        // hibernation flag is off.
        assertTrue(((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertFalse(HibernateService.autoHibernateEnabled);
    }

    @Test
    public void clearCacheClicksStorageThenTheButtonThenGoesBack() {
        // Mode 1 is the clear cache flow.
        setType(1);
        // The "Storage" label sits on a TextView child, yet the click must land on its
        // LinearLayout parent, reached through getParent.
        Node entry = new Node("android.widget.LinearLayout", null, null, new Node("android.widget.TextView", "Storage", null));
        play(SETTINGS, "InstalledAppDetails", new Node("android.widget.FrameLayout", null, null, entry));
        assertEquals(1, entry.clicks);

        Node clear = button("Clear cache");
        play(SETTINGS, "StorageSettings", new Node("android.widget.FrameLayout", null, null, clear));
        assertEquals(1, clear.clicks);
        // After clicking Clear cache the service goes back once, and reports nothing until the
        // details screen shows again.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());
        assertTrue(results.isEmpty());

        play(SETTINGS, "InstalledAppDetails", new Node("android.widget.FrameLayout", null, null));
        assertEquals(Arrays.asList("ACTION_CLEANED_FINISHED"), results);
    }

    @Test
    public void leavingSettingsOrUnknownSettingsEndTheFlow() {
        // In mode 2, an event from any other package ends the flow with a leave-settings report.
        setType(2);
        play("com.example.launcher", "Home", new Node("android.widget.FrameLayout", null, null));
        assertEquals(Arrays.asList("ACTION_CLEAN_LEAVE_SETTINGS"), results);

        // Idle now: further events are ignored.
        play("com.example.launcher", "Home", new Node("android.widget.FrameLayout", null, null));
        assertEquals(1, results.size());

        // Settings and its labels are removed before a new service is set up and connected, so
        // that service meets a Settings details screen with neither and must report it as not
        // supported.
        ShadowPackageManager.resources.clear();
        shadowOf(context().getPackageManager()).removePackage(SETTINGS);
        accessibility = Robolectric.setupService(CleanAccessibilityService.class);
        accessibility.onServiceConnected();
        setType(2);
        play(SETTINGS, "InstalledAppDetails", new Node("android.widget.FrameLayout", null, null));
        assertEquals("ACTION_CLEAN_NOT_SUPPORTED", results.get(results.size() - 1));
    }

    @Test
    public void adminDisableRequestExplainsWhatIsLost() {
        // The text shown when the device admin is about to be disabled.
        assertEquals("Auto hibernation can no longer lock the screen when it ends.",
                new HibernateAdminReceiver().onDisableRequested(context(), new Intent()).toString());
    }
}
