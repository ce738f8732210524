/*
 * Adapts a GridLayoutManager's column count to the RecyclerView's width when adaptive grids are
 * on. It raises the count until each column's pixel width comes close to a reference width divided
 * by the base count. The caller's base count is kept in the spanCount field, and computed counts
 * are applied through super.setSpanCount, so every recomputation starts from the base. The view is
 * held weakly from attach to detach. If it has no width yet, a one-shot layout listener repeats
 * the computation after layout.
 */
package com.valraro.mczaac;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starts empty, so computeSpanCount returns the base count until the manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Holds the view strongly until the listener fires and removes itself.
         */
        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removes itself first so it runs once per registration. The removal method was
            // renamed at API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The adapted count is applied through super, so spanCount keeps the base count that
            // the next computation starts from.
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(
                            ColumnGridLayoutManager.this.spanCount));
        }
    }

    /**
     * Tries at most nine counts, from spanCount to spanCount + 8, and never returns fewer than the
     * base. Example: reference 1080 and base 2 give a 540 target. With a width of 2000, counts 2,
     * 3, 4 and 5 give diffs 460, 126, 40 and 140, so the loop stops at 5 and returns 4.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return spanCount;
        } else {
            if (rv.getWidth() == 0) {
                // width not known yet: recompute once the view has been laid out
                rv.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ColumnLayoutListener(rv));
                return spanCount;
            } else {
                Context context = rv.getContext();

                if (DisplayUtils.isAdaptiveGrid(context)) {
                    int targetWidthPx =
                            DisplayUtils.getReferenceWidth(context) / spanCount;

                    // pick the span count whose column width is closest to the target width
                    int bestSpanCount = spanCount;
                    // lastDiff lets the loop stop as soon as the difference starts growing again
                    // after the best count.
                    int currentDiff, lastDiff = Integer.MAX_VALUE,
                            bestDiff = Integer.MAX_VALUE;
                    for (int i = 0; i < 9; ++i) {
                        int sc = spanCount + i;
                        currentDiff = Math.abs((rv.getWidth() / sc) - targetWidthPx);
                        if (currentDiff < bestDiff) {
                            bestDiff = currentDiff;
                            bestSpanCount = sc;
                        } else {
                            if (currentDiff > lastDiff) {
                                break;
                            }
                        }
                        lastDiff = currentDiff;
                    }
                    return bestSpanCount;
                } else {
                    return spanCount;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef =
                new WeakReference<RecyclerView>(view);
        // Applies the adapted count on attach. If the width is still 0, a layout listener applies
        // it again after layout.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detach, computeSpanCount returns the base count and no longer reaches the view.
        this.recyclerViewRef =
                new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Setting the count does not adapt it by itself. Adaptation happens only on the next
        // attach or pending layout callback.
        super.setSpanCount(spanCount);
        // Keeps the base span count given by the caller, which computeSpanCount uses as its
        // starting point.
        this.spanCount = spanCount;
    }
}
