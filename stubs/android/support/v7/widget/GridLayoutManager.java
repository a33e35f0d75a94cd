/*
 * Stand-in for the Android Support Library's GridLayoutManager (not served here): it keeps the
 * span count, the number of columns of the grid.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Accepts counts below 1, which the library rejects.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
