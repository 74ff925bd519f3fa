/*
 * getItemOffsets pushes the first row of each section down by the height of that section's header,
 * which HeaderAdapterWrapper supplies. onDrawOver walks the visible children from top to bottom:
 * the first valid child's header is pinned at the top padding, and each later section start gets
 * its header in the gap above it. attachAdapter must be called with the list's adapter, or no row
 * counts and nothing is decorated.
 */
package com.gn.codebase.customview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gn.codebase.customview.header.DecorationStyle;
import com.gn.codebase.customview.header.HeaderAdapterWrapper;

/**
 * Leaves room for a section header above the first row of each section and draws it there. The
 * header of the section at the top of the list stays stuck to the top until the next section's
 * header pushes it up.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final HeaderAdapterWrapper headers;
    private RecyclerView.Adapter adapter;

    /**
     * Both styles decorate alike.
     */
    public StickyHeaderDecoration(Context context, HeaderAdapterWrapper headers, DecorationStyle style) {
        // The context and style are not kept.
        this.headers = headers;
    }

    /**
     * The adapter whose rows are decorated; positions it does not hold (yet) get no header.
     */
    public void attachAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    private boolean hasRow(int position) {
        // Rules out NO_POSITION, which views being removed report, and positions beyond the
        // attached adapter's item count.
        return position != RecyclerView.NO_POSITION && adapter != null && position < adapter.getItemCount();
    }

    private boolean startsSection(int position) {
        // A change of section id from the previous position starts a section, and position 0
        // always does.
        return position == 0 || headers.getSectionId(position) != headers.getSectionId(position - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (hasRow(position) && startsSection(position)) {
            outRect.set(0, headers.getHeader(position).getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        boolean stuckDrawn = false;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!hasRow(position)) {
                continue;
            }
            boolean first = startsSection(position);
            // Once the pinned header is drawn, only rows that open a section draw another one.
            if (stuckDrawn && !first) {
                continue;
            }
            View header = headers.getHeader(position);
            // A section's first row has its header in the offset gap above it; for any other row
            // the header would start at the row's own top.
            int top = child.getTop() - (first ? header.getHeight() : 0);
            if (!stuckDrawn) {
                // The top section's header sticks to the top, pushed up by the next header.
                top = Math.max(parent.getPaddingTop(), top);
                View next = nextSectionStart(parent, i + 1);
                if (next != null) {
                    // Keeps the pinned header clear of the next one. With a header height of 60
                    // and the next section start's top at 150, that next header begins at 90, so
                    // the pinned header may go no lower than 30.
                    top = Math.min(top, next.getTop() - 2 * header.getHeight());
                }
                stuckDrawn = true;
            }
            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private View nextSectionStart(RecyclerView parent, int from) {
        for (int i = from; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (hasRow(position) && startsSection(position)) {
                return child;
            }
        }
        return null;
    }
}
