package com.gn.codebase.adapter.animator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The lists' item animator: added rows fade in, removed rows fade out, moved rows glide.
 */
public class ItemAnimator extends DefaultItemAnimator {
}
