/*
 * Filters through a CursorFilterClient: performFiltering, which Filter runs on a worker thread,
 * asks the client's runQuery for a cursor and records its row count, and publishResults hands any
 * new non-null cursor back through changeCursor.
 */
package com.gn.codebase.adapter;

import android.database.Cursor;
import android.widget.Filter;

final class CursorFilter extends Filter {
    CursorFilterClient adapter;

    CursorFilter(CursorFilterClient adapter) {
        this.adapter = adapter;
    }

    @Override
    public final CharSequence convertResultToString(Object resultValue) {
        return adapter.convertToString((Cursor)resultValue);
    }

    @Override
    protected final FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = adapter.runQuery(constraint);
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
        } else {
            cursor = null;
            results.count = 0;
        }
        results.values = cursor;
        return results;
    }

    @Override
    protected final void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = adapter.getCursor();
        // A null result keeps the current cursor, and an unchanged cursor is not passed back, so
        // changeCursor cannot close the cursor being shown.
        if (results.values != null && results.values != oldCursor) {
            adapter.changeCursor((Cursor)results.values);
        }
    }

    interface CursorFilterClient {
        Cursor getCursor();

        Cursor runQuery(CharSequence constraint);

        void changeCursor(Cursor cursor);

        CharSequence convertToString(Cursor cursor);
    }
}
