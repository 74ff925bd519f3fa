/*
 * Removals are queued in animateRemove and all start together in runPendingAnimations; each row
 * slides right by its own width while fading out, and adds, moves and changes are left to the
 * parent class. A holder sits first in pendingRemovals, then in runningRemovals, and leaves when
 * its animation ends or is cut short, always reported with dispatchRemoveFinished. isRunning
 * counts both lists, so dispatchAnimationsFinished fires only once the last removal and the
 * parent's own work are done.
 */
package com.gn.codebase.adapter.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * Item animator whose removed rows slide out sideways to the right, fading as they go.
 */
public class SlideItemAnimator extends ItemAnimator {

    private final ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> runningRemovals = new ArrayList<>();

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        holder.itemView.animate().cancel();
        pendingRemovals.add(holder);
        // Returning true tells RecyclerView to call runPendingAnimations later, which is when the
        // queued removals start.
        return true;
    }

    @Override
    public void runPendingAnimations() {
        for (final RecyclerView.ViewHolder holder : pendingRemovals) {
            final View view = holder.itemView;
            runningRemovals.add(holder);
            view.animate()
                    .translationX(view.getWidth())
                    .alpha(0)
                    .setDuration(getRemoveDuration())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            dispatchRemoveStarting(holder);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The listener is cleared and translation and alpha are restored
                            // because the view may be recycled and shown again for another row.
                            view.animate().setListener(null);
                            view.setTranslationX(0);
                            view.setAlpha(1);
                            runningRemovals.remove(holder);
                            dispatchRemoveFinished(holder);
                            if (!isRunning()) {
                                dispatchAnimationsFinished();
                            }
                        }
                    })
                    .start();
        }
        pendingRemovals.clear();
        // The parent then runs its own pending adds, moves and changes.
        super.runPendingAnimations();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        if (pendingRemovals.remove(item)) {
            dispatchRemoveFinished(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        // Queued removals never started, so they are only reported as finished.
        for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
            dispatchRemoveFinished(pendingRemovals.remove(i));
        }
        for (int i = runningRemovals.size() - 1; i >= 0; i--) {
            runningRemovals.get(i).itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !runningRemovals.isEmpty() || super.isRunning();
    }
}
