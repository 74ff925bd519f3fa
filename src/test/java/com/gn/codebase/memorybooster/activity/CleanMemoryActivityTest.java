/*
 * Drives CleanMemoryActivity under Robolectric with a paused Choreographer and a hand-moved main
 * looper clock, so timed animations can be checked step by step. boost builds the activity from an
 * intent that carries the freed bytes and percent, run advances the clock, and text reads a
 * TextView's content. The first test follows the whole sequence: count-down, result panel sliding
 * in, promotion page, its store link, and the back press that records the page as seen. The other
 * tests check that destroying the activity mid-boost halts the ring, and that an unreadable stored
 * parameter still lets the first back press show the promotion.
 */
package com.gn.codebase.memorybooster.activity;

import static com.gn.memorybooster.TestSupport.await;
import static com.gn.memorybooster.TestSupport.context;
import static com.gn.memorybooster.TestSupport.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.clean.codebase.view.cleanprogress.RippleBackground;
import com.gn.codebase.fragment.PromotionFragment;
import com.gn.codebase.memorybooster.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CleanMemoryActivityTest {

    /**
     * Returns the controller rather than the activity, so a test can drive later lifecycle steps;
     * setup has already run create through resume.
     */
    private ActivityController<CleanMemoryActivity> boost() {
        // Animation frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // 3145728 bytes is 3 × 1048576, shown as "3" and "MB"; the 12 becomes the percent in
        // "Memory freed: 12%".
        Intent intent = new Intent(context(), CleanMemoryActivity.class)
                .putExtra("extra_key_free_memory", 3145728L)
                .putExtra("extra_key_percent", 12);
        return Robolectric.buildActivity(CleanMemoryActivity.class, intent).setup();
    }

    private CleanMemoryActivity start() {
        return boost().get();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every message that falls due in
     * that span, including paused animation frames.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void boostCountsDownThenShowsResultThenPromotion() throws Exception {
        // One promoted package is installed so the promotion list has a row to drop.
        install("com.gn.promo.droid_news", "Droid News", 0);
        CleanMemoryActivity activity = start();
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.free_memory));
        assertEquals("MB", text(activity.getWindow().getDecorView(), R.id.free_memory_unit));

        // The ring's start began the count-down to 0 over 2.2 s (more than 5 percent).
        run(1000);
        View boostResult = activity.findViewById(R.id.boost_result);
        assertEquals(View.INVISIBLE, boostResult.getVisibility());
        // The laid-out panel waits one height below its place while the ring runs.
        assertTrue(boostResult.getHeight() > 0);
        assertEquals(boostResult.getHeight(), boostResult.getTranslationY(), 0);
        // The ring shrinks away, then the result panel comes in.
        await(() -> boostResult.getVisibility() == View.VISIBLE);
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.free_memory));
        assertEquals("B", text(activity.getWindow().getDecorView(), R.id.free_memory_unit));
        assertEquals(View.VISIBLE, boostResult.getVisibility());
        // The parent of the free-memory number, the count-down display, is hidden once the result
        // panel is visible.
        assertEquals(View.INVISIBLE, ((View) activity.findViewById(R.id.free_memory).getParent()).getVisibility());
        assertEquals("Memory boosted: 3MB", text(boostResult, R.id.boost_memory));
        assertEquals("Memory freed: 12%", text(boostResult, R.id.boost_percent));
        // There is no promotion yet; it only comes after the slide has finished and a further
        // delay.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION"));
        // It slides up over 600 ms, frame by frame, to end exactly at its place at the bottom.
        for (int i = 0; i < 70; i++) {
            run(10);
        }
        assertEquals(0, boostResult.getTranslationY(), 0);
        assertEquals(((View) boostResult.getParent()).getHeight(), boostResult.getBottom());

        // 1900 ms more is enough for the delayed promotion fragment to be added and the title
        // changed.
        run(1900);
        Fragment promotion = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION");
        assertNotNull(promotion);
        assertEquals("More apps", activity.getTitle().toString());
        RecyclerView list = promotion.getView().findViewById(R.id.list);
        // Twelve promoted apps less this app and the installed one.
        assertEquals(10, list.getAdapter().getItemCount());
        // Child 1 of the promotion root is the ad banner, which stays GONE here.
        View banner = ((ViewGroup) promotion.getView()).getChildAt(1);
        assertTrue(banner instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());

        // Every row's button, the first too, opens its store page, or the web page when no store
        // app handles it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.gn.promo.play")), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("Download", text(list.getChildAt(0), R.id.list_item_download));
        list.getChildAt(0).findViewById(R.id.list_item_download).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.gn.promo.play",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Back with the page shown stores that it was seen and closes.
        activity.onBackPressed();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("KEY_MEMORY_BOOSTER_N", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingDuringTheBoostStopsTheRing() {
        // Unlike start, this keeps the controller so the activity can be paused, stopped and
        // destroyed mid-boost.
        ActivityController<CleanMemoryActivity> controller = boost();
        run(1000);
        RippleBackground ring = controller.get().findViewById(R.id.content);
        // The last child of the ring view is its done icon.
        View done = ring.getChildAt(ring.getChildCount() - 1);

        // The ring stops where it is: no done icon comes up afterwards.
        controller.pause().stop().destroy();
        // 3000 ms is longer than the 2.2 s count-down, so a ring that kept running would have
        // shown the icon by now.
        run(3000);
        assertEquals(View.INVISIBLE, done.getVisibility());
    }

    @Test
    public void firstBackShowsPromotionWithoutUndecodableParameter() {
        // An unreadable stored value under KEY_MEMORY_BOOSTER_P must still leave the promotion's
        // ad id argument as an empty string, and not stop the page from opening.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("KEY_MEMORY_BOOSTER_P", "not-decodable").commit();
        CleanMemoryActivity activity = start();

        // A back press during the boost shows the promotion instead of closing and leaves the seen
        // flag unset; only the second back press finishes the activity.
        activity.onBackPressed();
        // The promotion is added by a fragment transaction, which is run now so the lookup finds
        // it.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment promotion = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROMOTION");
        assertEquals("", promotion.getArguments().getString(PromotionFragment.AD_ID_KEY));
        assertTrue(!activity.isFinishing());
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("KEY_MEMORY_BOOSTER_N", false));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
