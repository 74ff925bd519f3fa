/*
 * Tests CursorRecyclerAdapter with MatrixCursors. Item count and ids come from the cursor,
 * filtering swaps in the provider's cursor and closes the old one, a null from the provider keeps
 * the current cursor, and a cursor without an _id column is refused.
 */
package com.gn.codebase.adapter;

import static com.gn.memorybooster.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerAdapterTest {

    private static MatrixCursor rows(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "package"});
        for (int i = 0; i < names.length; i++) {
            // Ids start at 10, so row i has id i + 10 and getItemId(1) is expected to be 11.
            cursor.addRow(new Object[]{i + 10, names[i]});
        }
        return cursor;
    }

    private static CursorRecyclerAdapter<RecyclerView.ViewHolder> adapter() {
        // Binding and view creation do the bare minimum, because the tests look only at how
        // cursors are handled.
        return new CursorRecyclerAdapter<RecyclerView.ViewHolder>(RuntimeEnvironment.getApplication()) {
            @Override
            public void bindViewHolder(RecyclerView.ViewHolder view, Cursor cursor) {
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(RuntimeEnvironment.getApplication())) {
                };
            }
        };
    }

    @Test
    public void filteringSwapsInTheProvidersCursor() throws Exception {
        final CursorRecyclerAdapter<RecyclerView.ViewHolder> adapter = adapter();
        MatrixCursor all = rows("alpha", "beta", "gamma");
        adapter.changeCursor(all);
        assertEquals(3, adapter.getItemCount());
        assertEquals(11, adapter.getItemId(1));

        final MatrixCursor filtered = rows("beta");
        adapter.filterQueryProvider = constraint -> "b".contentEquals(constraint) ? filtered : null;
        adapter.getFilter().filter("b");
        // Filter.filter runs the query on a worker thread, so the test waits until the adapter
        // holds the filtered cursor.
        await(() -> adapter.getCursor() == filtered);
        assertEquals(1, adapter.getItemCount());
        assertTrue(all.isClosed());

        // No cursor from the provider keeps the current one.
        adapter.getFilter().filter("z");
        // Filtering on z changes nothing the test could wait for, so it pauses to let the
        // background filter finish before checking.
        Thread.sleep(100);
        await(() -> true);
        assertSame(filtered, adapter.getCursor());
    }

    @Test
    public void cursorWithoutIdIsRefused() {
        try {
            // The cursor has only a package column and no _id, which the adapter needs for item
            // ids.
            adapter().swapCursor(new MatrixCursor(new String[]{"package"}));
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
