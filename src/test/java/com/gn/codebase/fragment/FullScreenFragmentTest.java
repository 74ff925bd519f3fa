/*
 * Checks with Robolectric that a subclass of FullScreenFragment, shown as a dialog inside a set-up
 * AppCompatActivity, gets a toolbar titled from getTitle and a navigation icon. It also checks
 * that views can be added to its content layout, and that pressing the toolbar's navigation button
 * reaches the subclass's onClick.
 */
package com.gn.codebase.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.gn.codebase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenFragmentTest {

    /**
     * Minimal subclass: getTitle supplies the toolbar title, and onClick records in closed that a
     * click reached it.
     */
    public static class Details extends FullScreenFragment {
        boolean closed;

        @Override
        protected String getTitle() {
            return "Details";
        }

        @Override
        public void onClick(View v) {
            closed = true;
        }
    }

    @Test
    public void subclassGetsTitleCloseIconAndContent() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Details details = new Details();
        details.show(activity.getSupportFragmentManager(), "details");
        // show only queues a fragment transaction, so running it now makes getDialog and the
        // dialog's views exist before the lookups below.
        activity.getSupportFragmentManager().executePendingTransactions();

        Toolbar toolbar = details.getDialog().findViewById(R.id.toolbar);
        assertEquals("Details", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        TextView text = new TextView(activity);
        details.contentLayout.addView(text);
        assertEquals(details.contentLayout, text.getParent());

        // The navigation button is an ImageButton child of the Toolbar, so clicking every
        // ImageButton child is how the test presses it without knowing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(details.closed);
    }
}
