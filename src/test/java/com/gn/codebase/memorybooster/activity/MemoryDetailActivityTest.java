/*
 * Exercises MemoryDetailActivity, the app's launch screen, against a shadowed process-memory
 * reader whose per-pid private-dirty sizes the tests set, with running services faked through
 * TestSupport. startWithTwoApps installs two packages and restarts the app so their usage rows
 * exist. It then maps each package to a service pid holding 2 MB or 1 MB and waits for both rows
 * to be laid out. The tests check the usage text and that repeated updates don't leak file
 * handles, the waiting state without a provider, cleaning only checked apps with its stored totals
 * and next screen, and the long-press dialog that force-closes or white-lists an app.
 */
package com.gn.codebase.memorybooster.activity;

import static com.gn.memorybooster.TestSupport.APP_USAGE;
import static com.gn.memorybooster.TestSupport.WHITE_LIST;
import static com.gn.memorybooster.TestSupport.await;
import static com.gn.memorybooster.TestSupport.context;
import static com.gn.memorybooster.TestSupport.count;
import static com.gn.memorybooster.TestSupport.install;
import static com.gn.memorybooster.TestSupport.number;
import static com.gn.memorybooster.TestSupport.service;
import static com.gn.memorybooster.TestSupport.setServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.task.MemoryMonitor;
import com.gn.memorybooster.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ProcessMemory.class)
public class MemoryDetailActivityTest {

    private MemoryDetailActivity activity;
    private RecyclerView list;

    /**
     * Singletons kept between tests are reset, so each test starts from fresh state.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void launcherOpensMemoryScreenWithUsage() throws Exception {
        // The package's launch intent must resolve to this activity, so the test starts it exactly
        // as a launcher would.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(MemoryDetailActivity.class.getName(), launch.getComponent().getClassName());

        activity = Robolectric.buildActivity(MemoryDetailActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        final TextView usage = activity.findViewById(R.id.memory_usage);
        // The pattern accepts any "used / total" pair with an optional K, M or G before B, so the
        // check holds whatever the sizes are.
        await(() -> usage.getText().toString().matches("[0-9.]+ [KMG]?B / [0-9.]+ [KMG]?B"));

        // Each update reads the memory file and closes it again.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 30; i++) {
            // Clearing the text first lets the await below tell a fresh update from the previous
            // one.
            usage.setText("");
            MemoryMonitor.getInstance(context()).startUpdate();
            await(() -> usage.getText().length() > 0);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 30);
    }

    @Test
    public void withoutItsProviderTheScreenWaitsForRows() throws Exception {
        // Mapping the content provider's authority to null leaves the screen's queries with no
        // provider behind them.
        ShadowContentResolver.registerProviderInternal("com.gn.memorybooster.standalone.provider", null);
        activity = Robolectric.buildActivity(MemoryDetailActivity.class).setup().get();
        // A single-update broadcast asks for rows; with no provider none arrive, so the progress
        // wheel is still visible 100 ms later.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.gn.memory.singleupdate"));
        TestSupport.run(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_wheel).getVisibility());
    }

    /** Starts the screen on two synced apps holding 2 MB and 1 MB. */
    private void startWithTwoApps() throws Exception {
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        // After the restart APP_USAGE holds one row per installed example package, as the count
        // checks, before any screen opens.
        TestSupport.restartApp();
        assertEquals(2, count(APP_USAGE, "package like 'com.example.%'"));

        // pids 101 and 102 tie each package to a memory figure: 2048 KB and 1024 KB of private
        // dirty memory, shown as 2 MB and 1 MB.
        setServices(service("com.example.alpha", 101), service("com.example.beta", 102));
        TestSupport.ProcessMemory.privateDirtyKb.put(101, 2048);
        TestSupport.ProcessMemory.privateDirtyKb.put(102, 1024);

        ActivityController<MemoryDetailActivity> controller = Robolectric.buildActivity(MemoryDetailActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.memory_list);
        // Both the adapter count and the laid-out children are awaited, so getChildAt below finds
        // real rows.
        await(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String rowTitle(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.list_item_primary_memory)).getText().toString();
    }

    @Test
    public void checkedAppsAreCleanedAndTheResultOpens() throws Exception {
        startWithTwoApps();
        assertEquals("Alpha", rowTitle(0));
        // 2048 KB shows as "2 MB", and the header total of 2 + 1 MB is split into the number "3"
        // and the unit "MB".
        assertEquals("2 MB", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_secondary_memory)).getText().toString());
        assertEquals("3", shown(R.id.memory_release));
        assertEquals("MB", shown(R.id.memory_unit));

        // Tapping a row toggles its check and the total follows.
        list.getChildAt(1).performClick();
        // Unchecking Beta's 1 MB leaves 3 − 1 = 2 in the total.
        assertEquals("2", shown(R.id.memory_release));

        activity.findViewById(R.id.fab).performClick();
        // Cleaning drops the checked Alpha row at once and leaves the unchecked Beta.
        assertEquals(1, list.getAdapter().getItemCount());
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        // Alpha's stored memory falls to 0, and the shadow ActivityManager records Alpha as the
        // package whose background processes were killed.
        await(() -> number(APP_USAGE, "memory", "com.example.alpha") == 0);
        assertEquals("com.example.alpha", shadowOf(am).getBackgroundPackage());
        // 2097152 bytes is Alpha's 2048 KB. It is stored as the cleaned total, together with a
        // nonzero time of the clean.
        assertEquals(2097152L, PreferenceManager.getDefaultSharedPreferences(context()).getLong("KEY_CLEANED_MEMORY", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getLong("KEY_CLEAN_TIMESTAMP", 0) > 0);

        // After 1.5 s the screen passes the freed bytes to CleanMemoryActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanMemoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2097152L, next.getLongExtra("extra_key_free_memory", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cleanWithNothingCheckedChangesNothing() throws Exception {
        startWithTwoApps();
        // Rows start checked, so these two taps uncheck both and leave the clean below with
        // nothing to act on.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();

        activity.findViewById(R.id.fab).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        // Alpha's usage row keeps its 2097152 bytes, no cleaned total is stored, and no next
        // screen opens even after 1.5 s.
        assertEquals(2097152, number(APP_USAGE, "memory", "com.example.alpha"), 0);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context()).getLong("KEY_CLEANED_MEMORY", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressForceClosesOrWhiteListsTheApp() throws Exception {
        startWithTwoApps();
        // A long press opens a dialog whose positive button opens the system app-details page for
        // that row's package.
        list.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work finish before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.alpha", details.getDataString());

        // Back from the details screen, the app's process holds no memory any more.
        TestSupport.ProcessMemory.privateDirtyKb.put(101, 0);
        // Pausing and resuming by hand stands in for coming back from the details screen; the
        // resume rereads memory, so Alpha reads 0 and leaves the list.
        activity.onPause();
        activity.onResume();
        assertEquals(0, number(APP_USAGE, "memory", "com.example.alpha"), 0);
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Beta", rowTitle(0));

        list.getChildAt(0).performLongClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button white-lists Beta: one WHITE_LIST row appears, and the list and the
        // total empty at once.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(WHITE_LIST, "package=?", "com.example.beta"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", shown(R.id.memory_release));

        // Back on the screen, the white-listed app stays out of the list.
        activity.onPause();
        activity.onResume();
        // 100 ms later the resume refresh has run; Beta's stored memory reads 0 and it is still
        // not listed.
        TestSupport.run(100);
        assertEquals(0, number(APP_USAGE, "memory", "com.example.beta"), 0);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
