/*
 * Keeps one view holder per section id, created on the first request and reused after that, and
 * rebinds it on every getHeader call for the position asked. The header is then measured to the
 * list's inner width and its layout height and laid out at the origin, so callers can read its
 * height and draw it onto a canvas without attaching it.
 */
package com.gn.codebase.customview.header;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates one header view per section, binds it for a position and lays it out at the width of
 * the list, ready to be drawn.
 */
public class HeaderAdapterWrapper {

    private final RecyclerView parent;
    private final HeaderAdapter adapter;
    /**
     * Gains one entry per distinct section id and is never cleared.
     */
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

    public HeaderAdapterWrapper(RecyclerView parent, HeaderAdapter adapter) {
        this.parent = parent;
        this.adapter = adapter;
    }

    public long getSectionId(int position) {
        return adapter.getSectionId(position);
    }

    public View getHeader(int position) {
        long sectionId = adapter.getSectionId(position);
        RecyclerView.ViewHolder holder = headers.get(sectionId);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
            headers.put(sectionId, holder);
        }
        adapter.onBindHeaderViewHolder(holder, position);

        View header = holder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // Before the list has a width, for example during its first layout, the header is measured
        // at whatever width it asks for.
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        // A fixed positive height in the layout params is used exactly; match_parent, wrap_content
        // or missing params let the header choose its own height.
        int heightSpec = params != null && params.height > 0
                ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }
}
