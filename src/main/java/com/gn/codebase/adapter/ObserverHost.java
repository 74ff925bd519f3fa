/*
 * Abstract RecyclerView adapter base that declares only the callback a host implements to hear of
 * data-set changes.
 */
package com.gn.codebase.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the list adapters whose host wants to hear of changes to the data set.
 */
public abstract class ObserverHost extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ObserverCallback {
        void onDataChanged();
    }
}
