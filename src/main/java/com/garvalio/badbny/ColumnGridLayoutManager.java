package com.garvalio.badbny;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * One-shot listener that waits until the RecyclerView has a width and then recomputes the span
     * count.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
              // removeGlobalOnLayoutListener is the pre-API-16 name for the same removal, and the
              // listener is removed before resizing so it runs only once.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                  recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
              } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

    /**
     * Returns spanCount unchanged on non-large screens, when there is no view, and before the
     * first layout.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return spanCount;

        // There's some things which haven't been done yet
        // If so, make a listener and do things later
        if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view has not been laid out yet, so the computation is
            // deferred until after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            int recyclerViewWidth = recyclerView.getWidth();

            // The width we have/how many we want,
            // so if we had 1000px and wanted 4,
            // this would have 250px
            int originalSpanWidth = DisplayUtils.getScreenWidth(context)
                    / spanCount;

            int bestSpanCount = spanCount;

            int smallestChangedWidth = Integer.MAX_VALUE;

            // Only nine counts are tried, from spanCount up to spanCount + 8.
            int checkMax = spanCount + 9;

            int previousChangedWidth = Integer.MAX_VALUE;
  
            // Example: with a screen width of 1000 and 4 spans, the target is 250; a 1200 px view
            // gives 300, 240, 200, so 5 is chosen and the loop stops at 6.
            for (int i = spanCount; i < checkMax; i++) {
                // If we had 1000px and wanted 5, this would have 200px
                int newSpanWidth = recyclerViewWidth / i;
  
                // If that's 250, the difference is 50px
                int changedWidth = Math.abs(newSpanWidth - originalSpanWidth);
  
                // If that's less than the smallest difference so far, use it
                if (changedWidth < smallestChangedWidth) {
                    smallestChangedWidth = changedWidth;
                    bestSpanCount = i;
                }
                // If we're starting to get things too small, stop
                else if (changedWidth > previousChangedWidth) {
                    return bestSpanCount;
                }

                previousChangedWidth = changedWidth;
            }

            return bestSpanCount;
        } 

        //By default this just uses a number of columns
        return spanCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // The reference is dropped on detach so computeSpanCount stops resizing a view that is no
        // longer attached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);

        // columns tracks the last requested count so that reattaching or a deferred layout
        // recomputes from it; the computed counts go to super.setSpanCount and leave it as it is.
        columns = count;
    }

}
