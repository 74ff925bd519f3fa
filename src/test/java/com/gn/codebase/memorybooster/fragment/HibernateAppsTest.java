/*
 * Tests the hibernate list screen and its add-apps monitor page, with TestSupport serving a
 * HibernateService that is kept in service so a test can fire its stop listener. Apps are faked by
 * installing packages with flags, inserting HIBERNATE_LIST or APP_INFO rows, and listing running
 * services, and rows are read through the small helpers here. The tests cover section order and
 * sticky headers, tap and long-press selection with removal, and a reload that moves checked rows.
 * They also cover both lists loading empty without the provider, and which apps the monitor offers
 * and adds.
 */
package com.gn.codebase.memorybooster.fragment;

import static com.gn.memorybooster.TestSupport.APP_INFO;
import static com.gn.memorybooster.TestSupport.HIBERNATE_LIST;
import static com.gn.memorybooster.TestSupport.await;
import static com.gn.memorybooster.TestSupport.context;
import static com.gn.memorybooster.TestSupport.count;
import static com.gn.memorybooster.TestSupport.insert;
import static com.gn.memorybooster.TestSupport.install;
import static com.gn.memorybooster.TestSupport.service;
import static com.gn.memorybooster.TestSupport.setServices;
import static com.gn.memorybooster.TestSupport.shows;
import static com.gn.memorybooster.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gn.codebase.customview.decoration.StickyHeaderDecoration;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.activity.HibernateAppsActivity;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.memorybooster.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HibernateAppsTest {

    private HibernateAppsActivity activity;
    private HibernateService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The served service is kept so tests can call its stopListener directly.
        service = TestSupport.serveHibernateService();
    }

    private RecyclerView list() {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * The sticky header decoration reserves top space above a row that starts a new section, so a
     * positive top offset marks a section start; the state argument is passed as null.
     */
    private boolean startsSection(RecyclerView list, int position) {
        Rect offsets = new Rect();
        ((StickyHeaderDecoration) list.getItemDecorationAt(0)).getItemOffsets(offsets, list.getChildAt(position), list, null);
        return offsets.top > 0;
    }

    private String title(int position) {
        return text(list().getChildAt(position), R.id.list_item_primary_hibernate);
    }

    private boolean checked(int position) {
        return ((CheckBox) list().getChildAt(position).findViewById(R.id.list_item_checkbox_hibernate)).isChecked();
    }

    /**
     * Idles the main looper first so a pending menu rebuild has run, then reports whether the
     * toolbar menu holds the add item.
     */
    private boolean addMenuShown() {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.menu_add) != null;
    }

    @Test
    public void listShowsSectionsAndRemovesSelectedApps() throws Exception {
        install("com.example.bravo", "Bravo", 0);
        install("com.example.alpha", "Alpha", 0);
        install("com.example.music", "Music", 0);
        install("com.example.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED);
        ActivityManager.RunningServiceInfo player = service("com.example.music", 7);
        player.foreground = true;
        setServices(player);
        // com.example.gone is listed but never installed; loading drops its HIBERNATE_LIST row, as
        // checked below.
        for (String pkg : new String[]{"com.example.stopped", "com.example.music", "com.example.bravo", "com.example.gone", "com.example.alpha"}) {
            insert(HIBERNATE_LIST, "package", pkg);
        }

        activity = Robolectric.buildActivity(HibernateAppsActivity.class).setup().get();
        // On first open an explanation dialog shows and KEY_HIBERNATION_EXPLAIN turns false; the
        // other tests set it false up front to skip the dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("KEY_HIBERNATION_EXPLAIN", true));
        RecyclerView list = list();
        // Four rows: the five listed packages less the uninstalled com.example.gone.
        await(() -> list.getChildCount() == 4);

        // Pending (running), no-hibernate (foreground service), hibernated (stopped).
        assertEquals("Alpha", title(0));
        assertEquals("Bravo", title(1));
        assertEquals("Music", title(2));
        assertEquals("Stopped", title(3));
        // Alpha opens the pending section and Bravo shares it, while Music and Stopped each open
        // their own section.
        assertTrue(startsSection(list, 0));
        assertFalse(startsSection(list, 1));
        assertTrue(startsSection(list, 2));
        assertTrue(startsSection(list, 3));
        int hibernated = ((TextView) list.getChildAt(3).findViewById(R.id.list_item_primary_hibernate)).getCurrentTextColor();
        // Rows in the hibernated section use the hibernate_color text color.
        assertEquals(ContextCompat.getColor(activity, R.color.hibernate_color), hibernated);
        assertEquals(0, count(HIBERNATE_LIST, "package=?", "com.example.gone"));

        // Outside selection mode a tap opens the app's details.
        list.getChildAt(0).performClick();
        assertEquals("package:com.example.alpha", shadowOf(activity).getNextStartedActivity().getDataString());
        // Until the list is laid out again the row's position is unknown, and a tap opens nothing.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Running 100 ms lets the list lay out again before the next tap.
        TestSupport.run(100);

        View removeBar = (View) activity.findViewById(R.id.remove).getParent();
        assertEquals(View.GONE, removeBar.getVisibility());
        assertTrue(addMenuShown());
        // The long press enters selection mode without checking Bravo, which is why the removal
        // below reports that nothing is selected.
        list.getChildAt(1).performLongClick();
        assertEquals(View.VISIBLE, removeBar.getVisibility());
        assertFalse(addMenuShown());

        activity.findViewById(R.id.remove).performClick();
        await(() -> shows(activity.getWindow().getDecorView(), "No app is selected"));

        // In selection mode a tap checks Bravo, and the remove button shows the count.
        list.getChildAt(1).performClick();
        assertEquals("Remove (1)", text(activity.getWindow().getDecorView(), R.id.remove));
        activity.findViewById(R.id.remove).performClick();
        await(() -> list.getChildCount() == 3);
        assertEquals(0, count(HIBERNATE_LIST, "package=?", "com.example.bravo"));
        // The bar stays up after a removal, so selection mode continues.
        assertEquals(View.VISIBLE, removeBar.getVisibility());

        // A reload that moves the rows keeps the check on its app, and removes that app's row.
        list.getChildAt(2).performClick();
        install("com.example.aaron", "Aaron", 0);
        insert(HIBERNATE_LIST, "package", "com.example.aaron");
        // Firing the service's stop listener makes the screen reload from HIBERNATE_LIST and pick
        // up Aaron.
        service.stopListener.onHibernateStopped();
        await(() -> list.getChildCount() == 4);
        assertEquals("Stopped", title(3));
        assertTrue(checked(3));
        assertFalse(checked(2));
        activity.findViewById(R.id.remove).performClick();
        // Only Stopped was checked, so Aaron, Alpha and Music remain and Music is back at row 2.
        await(() -> list.getChildCount() == 3);
        assertEquals(0, count(HIBERNATE_LIST, "package=?", "com.example.stopped"));
        assertEquals("Music", title(2));

        CheckBox selectAll = activity.findViewById(R.id.select_all);
        // Select all checks the three remaining rows. Removing them empties HIBERNATE_LIST, ends
        // selection mode, shows the hint and brings back the add item.
        selectAll.performClick();
        assertEquals("Remove (3)", text(activity.getWindow().getDecorView(), R.id.remove));
        activity.findViewById(R.id.remove).performClick();
        assertEquals(0, count(HIBERNATE_LIST, null));
        assertEquals(View.GONE, removeBar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint).getVisibility());
        assertTrue(addMenuShown());
    }

    @Test
    public void withoutTheProviderBothListsLoadNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("KEY_HIBERNATION_EXPLAIN", false).commit();
        // With no provider for the authority, both the main list and the monitor must finish
        // loading with nothing and hide their progress wheels.
        ShadowContentResolver.registerProviderInternal("com.gn.memorybooster.standalone.provider", null);
        activity = Robolectric.buildActivity(HibernateAppsActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);

        shadowOf(activity).clickMenuItem(R.id.menu_add);
        shadowOf(Looper.getMainLooper()).idle();
        View monitor = activity.getSupportFragmentManager().findFragmentByTag("hibernate_monitor").getView();
        await(() -> monitor.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
    }

    /**
     * Installs the package, flagging any non-zero type as a system app, and records its name and
     * type in APP_INFO for the monitor to list.
     */
    private static void userApp(String pkg, String name, int type) {
        install(pkg, name, type == 0 ? 0 : ApplicationInfo.FLAG_SYSTEM);
        insert(APP_INFO, "package", pkg, "app_name", name, "app_type", String.valueOf(type));
    }

    @Test
    public void monitorAddsCheckedAppsToTheList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("KEY_HIBERNATION_EXPLAIN", false).commit();
        userApp("com.example.runner", "Runner", 0);
        userApp("com.example.pusher", "Pusher", 0);
        userApp("com.example.listed", "Listed", 0);
        userApp("com.example.system", "System", 1);
        userApp("com.android.settings", "Settings", 0);
        // The Settings and Play services packages are never offered. System, type 1, is hidden
        // unless asked for, and Listed is already in HIBERNATE_LIST, so only Runner and Pusher
        // remain.
        userApp("com.google.android.gms", "Services", 0);
        insert(HIBERNATE_LIST, "package", "com.example.listed");
        ActivityManager.RunningServiceInfo runner = service("com.example.runner", 9);
        // The runner's service started 65000 ms ago, shown as "1 min 5 s".
        runner.activeSince = SystemClock.elapsedRealtime() - 65000;
        setServices(runner);
        ResolveInfo push = new ResolveInfo();
        push.activityInfo = new ActivityInfo();
        push.activityInfo.packageName = "com.example.pusher";
        push.activityInfo.name = "PushReceiver";
        // A receiver in com.example.pusher for the push RECEIVE intent is what earns that row its
        // GCM tag.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent("com.google.android.c2dm.intent.RECEIVE"), push);

        activity = Robolectric.buildActivity(HibernateAppsActivity.class).setup().get();
        // Only Listed is in HIBERNATE_LIST, so the main list starts with one row.
        await(() -> list().getChildCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        shadowOf(Looper.getMainLooper()).idle();
        HibernateMonitorFragment monitor = (HibernateMonitorFragment) activity.getSupportFragmentManager().findFragmentByTag("hibernate_monitor");
        assertNotNull(monitor);
        RecyclerView list = monitor.getView().findViewById(android.R.id.list);
        await(() -> list.getChildCount() == 2);

        // Running user apps first, with their time; the push user is tagged.
        assertEquals("Runner", text(list.getChildAt(0), R.id.list_item_primary_app));
        assertEquals("1 min 5 s", text(list.getChildAt(0), R.id.list_item_secondary_app));
        assertEquals("Pusher", text(list.getChildAt(1), R.id.list_item_primary_app));
        TextView tag = list.getChildAt(1).findViewById(R.id.list_item_secondary_app);
        assertEquals("GCM", tag.getText().toString());
        // Tapping the tag opens a dialog, which is dismissed so the next dialog check starts
        // clean.
        tag.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        View add = monitor.getView().findViewById(R.id.add_button);
        add.performClick();
        await(() -> shows(monitor.getView().getRootView(), "No app is selected"));

        // Checking Pusher puts the count in the button's label. Adding inserts Pusher's
        // HIBERNATE_LIST row, drops it from the monitor and resets the label to "Add".
        list.getChildAt(1).performClick();
        assertEquals("Add 1", ((TextView) add).getText().toString());
        add.performClick();
        assertEquals(1, count(HIBERNATE_LIST, "package=?", "com.example.pusher"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Add", ((TextView) add).getText().toString());

        // Popping the back stack closes the monitor, and the main list reloads to Listed plus the
        // newly added Pusher.
        activity.getSupportFragmentManager().popBackStackImmediate();
        await(() -> list().getChildCount() == 2);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("hibernate_monitor"));
    }

    @Test
    public void monitorShowsSystemAppsWhenAsked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("KEY_HIBERNATION_EXPLAIN", false)
                .putBoolean("pref_key_hibernate_show_sys", true).commit();
        userApp("com.example.user", "User", 0);
        // Types 1 and 2 both install as system apps. Updated (type 1) appears in its own section
        // after User, while Core (type 2) stays out even with system apps shown.
        userApp("com.example.updated", "Updated", 1);
        userApp("com.example.core", "Core", 2);

        activity = Robolectric.buildActivity(HibernateAppsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag("hibernate_monitor").getView().findViewById(android.R.id.list);
        await(() -> list.getChildCount() == 2);
        assertEquals("User", text(list.getChildAt(0), R.id.list_item_primary_app));
        assertEquals("Updated", text(list.getChildAt(1), R.id.list_item_primary_app));
        assertTrue(startsSection(list, 1));
    }
}
