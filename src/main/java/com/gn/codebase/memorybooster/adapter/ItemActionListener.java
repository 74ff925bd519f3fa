/*
 * Rows report by adapter position, and the adapter decides what a click, a check or a long press
 * means.
 */
package com.gn.codebase.memorybooster.adapter;

/**
 * What a list row reports to its adapter.
 */
public interface ItemActionListener {
    void onItemClick(int position);

    void onItemChecked(int position, boolean checked);

    void onItemLongClick(int position);
}
