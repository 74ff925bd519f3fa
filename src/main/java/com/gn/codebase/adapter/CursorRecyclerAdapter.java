/*
 * Backs a RecyclerView with a database cursor. swapCursor installs a cursor, moves any registered
 * observers onto it, looks up its _id column and marks the data valid. Every count, id and bind
 * call then reads rows by moving that one cursor. changeCursor swaps in a new cursor and closes
 * the old one, and getFilter lets a FilterQueryProvider supply new cursors through CursorFilter.
 * Subclasses implement bindViewHolder, which receives the cursor already moved to the bound row.
 */
package com.gn.codebase.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.CursorFilterClient {
    protected Context context;
    protected Cursor cursor = null;
    protected CursorRecyclerAdapter<VH>.CursorObserver contentObserver;
    protected CursorFilter cursorFilter;
    protected FilterQueryProvider filterQueryProvider;
    /**
     * True only while swapCursor has installed a non-null cursor; while false, counts are 0, ids
     * are 0 and items are null.
     */
    protected boolean cursorValid = false;
    /**
     * Column index of _id in the current cursor, or -1 when no cursor is installed.
     */
    protected int rowIdColumn;
    protected DataSetObserver dataSetObserver;

    public CursorRecyclerAdapter(Context context) {
        this.context = context;
        rowIdColumn = -1;
        contentObserver = null;
        dataSetObserver = null;
        // Stable ids come from the _id column, so every cursor given to swapCursor needs that
        // column.
        setHasStableIds(true);
    }

    @Override
    public final Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        if (cursorValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (cursorValid && cursor != null) {
            // A position the cursor cannot reach gives id 0 instead of throwing.
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(rowIdColumn);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public final Object getItem(int position) {
        if (cursorValid && cursor != null) {
            // Returns the shared cursor itself, positioned on the row, so any later move of the
            // cursor changes what the caller sees.
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(VH view, int position) {
        // Unlike the lookups above, binding throws rather than returning a default when there is
        // no cursor or the row is unreachable.
        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        } else {
            bindViewHolder(view, cursor);
        }
    }

    @Override
    public final void changeCursor(Cursor cursor) {
        // Only the replaced cursor is closed; swapCursor returns null when the same cursor is
        // passed in again, so a cursor still in use is left open.
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    public abstract void bindViewHolder(VH view, Cursor cursor);

    public final Cursor swapCursor(Cursor newCursor) {
        // Re-installing the current cursor does nothing and returns null rather than that cursor.
        if (newCursor == this.cursor) {
            return null;
        }

        // Observers are removed from the old cursor before being added to the new one, so they
        // only hear from the cursor being shown.
        Cursor oldCursor = this.cursor;
        if (oldCursor != null) {
            if (contentObserver != null) {
                oldCursor.unregisterContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }

        this.cursor = newCursor;
        if (newCursor != null) {
            if (contentObserver != null) {
                newCursor.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _id
            // column.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            cursorValid = true;
        } else {
            rowIdColumn = -1;
            cursorValid = false;
        }
        // Every swap, including a swap to null, triggers a full rebind, because old row positions
        // no longer apply.
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        if (cursor == null) {
            return "";
        } else {
            return cursor.toString();
        }
    }

    @Override
    public final Cursor runQuery(CharSequence constraint) {
        // Without a provider the current cursor is returned, and CursorFilter then skips it as
        // unchanged.
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        } else {
            return cursor;
        }
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused after that, so every caller shares one filter bound
        // to this adapter.
        if (cursorFilter == null) {
            cursorFilter = new CursorFilter(this);
        }
        return cursorFilter;
    }

    // Content changes are ignored; the observer only receives self notifications.
    private final class CursorObserver extends ContentObserver {
        /**
         * With a null Handler, onChange runs on the thread that sends the notification.
         */
        protected CursorObserver() {
            super(null);
        }

        @Override
        public final void onChange(boolean selfChange) {
        }

        @Override
        public final boolean deliverSelfNotifications() {
            return true;
        }
    }

}
