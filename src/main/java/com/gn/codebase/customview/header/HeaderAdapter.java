/*
 * A change of section id between neighbouring positions is what marks a new section for
 * StickyHeaderDecoration.
 */
package com.gn.codebase.customview.header;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Supplies the section of each list position and the header view shown above each section.
 */
public interface HeaderAdapter {
    long getSectionId(int position);

    RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position);
}
