/*
 * Starts three smaller screens under Robolectric with intents built here, and checks what they
 * show once their background loads finish. The CPU test seeds APP_USAGE rows, expects busy apps
 * listed highest first with idle ones left out, then checks that a removed page stops following
 * provider updates. The no-clean test moves a paused frame clock to follow the done icon and the
 * ripple. The white-list test checks the order of names and removes checked entries until the hint
 * replaces the list.
 */
package com.gn.codebase.memorybooster.activity;

import static com.gn.memorybooster.TestSupport.APP_USAGE;
import static com.gn.memorybooster.TestSupport.WHITE_LIST;
import static com.gn.memorybooster.TestSupport.await;
import static com.gn.memorybooster.TestSupport.context;
import static com.gn.memorybooster.TestSupport.count;
import static com.gn.memorybooster.TestSupport.insert;
import static com.gn.memorybooster.TestSupport.install;
import static com.gn.memorybooster.TestSupport.run;
import static com.gn.memorybooster.TestSupport.shows;
import static com.gn.memorybooster.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gn.clean.codebase.view.cleanprogress.RippleBackground;
import com.gn.codebase.customview.progress.ProgressBarDeterminate;
import com.gn.codebase.memorybooster.R;
import com.gn.memorybooster.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The CPU detail, no-boost and white-list screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Builds any activity type from the given intent, takes it through setup to the resumed state,
     * and returns it.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void cpuDetailListsBusyAppsHighestFirstAndSumsThem() throws Exception {
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        // cpu_usage values go in as text; the idle package at 0 is left out, which is why exactly
        // two rows are awaited.
        insert(APP_USAGE, "package", "com.example.beta", "cpu_usage", "0.5");
        insert(APP_USAGE, "package", "com.example.alpha", "cpu_usage", "12.4");
        insert(APP_USAGE, "package", "com.example.idle", "cpu_usage", "0");

        Intent intent = new Intent(context(), CpuDetailActivity.class)
                .putExtra("extra_key_cpu_usage", 40).putExtra("extra_key_cpu_temp", 37);
        CpuDetailActivity activity = start(CpuDetailActivity.class, intent);
        View root = activity.getWindow().getDecorView();
        // The temperature extra, 37, is shown as given.
        assertEquals("37", text(root, R.id.cpu_temperature));

        RecyclerView list = activity.findViewById(R.id.cpu_usage_list);
        await(() -> list.getChildCount() == 2);
        assertEquals("Alpha", text(list.getChildAt(0), R.id.list_item_primary_cpu));
        // 12.4 shows as "12%" with no decimals, while 0.5, under one percent, shows as "<1.0%".
        assertEquals("12%", text(list.getChildAt(0), R.id.list_item_secondary_cpu));
        assertEquals("<1.0%", text(list.getChildAt(1), R.id.list_item_secondary_cpu));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.list_item_icon_cpu)).getDrawable());
        ProgressBarDeterminate bar = list.getChildAt(0).findViewById(R.id.list_item_progress);
        // Drawing the bar once onto a bitmap of its own size runs its drawing code; its progress
        // is 12, from 12.4.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(12, bar.getProgress());
        // The header settles on 13, from 12.4 + 0.5 = 12.9 rounded, rather than the 40 passed in
        // the intent; by then the progress wheel is gone.
        await(() -> "13".equals(text(root, R.id.cpu_usage)));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_wheel).getVisibility());

        // A page that has left the screen hears no more of the usage.
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        View pageView = page.getView();
        // commitNow removes the page synchronously, and its view is kept so it can still be read
        // after removal.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        ContentValues idle = new ContentValues();
        idle.put("cpu_usage", 0);
        // Setting every row's cpu_usage to 0 would change the shown sum if the page were still
        // listening.
        context().getContentResolver().update(APP_USAGE, idle, null, null);
        // Fifty rounds of 10 ms looper time plus 5 ms real sleep give any background load a chance
        // to post its result before the check.
        for (int i = 0; i < 50; i++) {
            run(10);
            Thread.sleep(5);
        }
        assertEquals("13", text(pageView, R.id.cpu_usage));
    }

    @Test
    public void cpuDetailWithoutBusyAppsSaysSo() throws Exception {
        Intent intent = new Intent(context(), CpuDetailActivity.class).putExtra("extra_key_cpu_usage", 40);
        CpuDetailActivity activity = start(CpuDetailActivity.class, intent);
        View root = activity.getWindow().getDecorView();
        await(() -> shows(root, "No app uses much CPU"));
        await(() -> "0".equals(text(root, R.id.cpu_usage)));
    }

    @Test
    public void noCleanScreenShowsDoneIconAndRipplesAfterHalfASecond() throws Exception {
        // With frames paused, the ripple only grows as run moves the clock.
        ShadowChoreographer.setPaused(true);
        NoCleanActivity activity = start(NoCleanActivity.class, new Intent(context(), NoCleanActivity.class));
        RippleBackground ripple = activity.findViewById(R.id.content);
        // The last child of the ripple view is the done icon and the first is a ripple circle.
        View done = ripple.getChildAt(ripple.getChildCount() - 1);
        View firstRipple = ripple.getChildAt(0);
        assertEquals(View.INVISIBLE, done.getVisibility());

        // 600 ms is past the half-second delay, so the icon shows; the first ripple is still
        // hidden and appears shortly after.
        run(600);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.INVISIBLE, firstRipple.getVisibility());
        await(() -> firstRipple.getVisibility() == View.VISIBLE);

        // Frame by frame the ripple grows, until it is taken out of its window.
        for (int i = 0; i < 5; i++) {
            run(100);
        }
        assertTrue(firstRipple.getScaleX() > 1);
        ((ViewGroup) ripple.getParent()).removeView(ripple);
        float scale = firstRipple.getScaleX();
        for (int i = 0; i < 5; i++) {
            run(100);
        }
        assertEquals(scale, firstRipple.getScaleX(), 0);
    }

    @Test
    public void whiteListShowsSortedAppsAndRemovesCheckedOnes() throws Exception {
        install("com.example.zeta", "Zeta", 0);
        install("com.example.Alpha", "Alpha", 0);
        insert(WHITE_LIST, "package", "com.example.zeta");
        // Zeta's entry is inserted first, yet the list shows Alpha first.
        insert(WHITE_LIST, "package", "com.example.Alpha");

        WhiteListActivity activity = start(WhiteListActivity.class, new Intent(context(), WhiteListActivity.class));
        RecyclerView list = activity.findViewById(R.id.list);
        await(() -> list.getChildCount() == 2);
        assertEquals("Alpha", text(list.getChildAt(0), R.id.list_item_primary_wl));
        assertEquals("Zeta", text(list.getChildAt(1), R.id.list_item_primary_wl));
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.list_item_icon_wl)).getDrawable());
        View hint = activity.findViewById(R.id.hint);
        View button = activity.findViewById(R.id.clean_button);
        // The hint stays hidden while the list has entries.
        assertEquals(View.GONE, hint.getVisibility());

        // The tap checks the first row, Alpha; the button deletes its WHITE_LIST row at once, and
        // the list reloads to one entry.
        list.getChildAt(0).performClick();
        button.performClick();
        assertEquals(0, count(WHITE_LIST, "package=?", "com.example.Alpha"));
        await(() -> list.getAdapter().getItemCount() == 1);

        list.getChildAt(0).performClick();
        button.performClick();
        // Removing the last entry shows the hint, hides the button's bar, and keeps the activity
        // open over an empty table.
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(View.GONE, ((View) button.getParent()).getVisibility());
        assertFalse(activity.isFinishing());
        assertTrue(count(WHITE_LIST, null) == 0);
    }
}
