/*
 * Checks how ColumnGridLayoutManager derives its span count from the RecyclerView's width.
 * attach() builds a 1200 px view with 4 requested spans and shows it, while the qualifiers fix the
 * screen's width and size class.
 */
package com.garvalio.badbny;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Attaches a RecyclerView, laid out 1200 px wide or not yet, to a shown activity's window. */
    private static ColumnGridLayoutManager attach(boolean laidOut) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        if (laidOut) {
            // Laying out before attaching gives the view its width at once; otherwise the width is
            // 0 until the activity's layout pass.
            view.layout(0, 0, 1200, 100);
        }
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        view.setLayoutManager(manager);
        activity.setContentView(view, new FrameLayout.LayoutParams(1200, 100));
        return manager;
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-large-mdpi")
    public void largeScreenSpanCountFollowsViewWidth() {
        // the code's own example: 1000 px screen, 4 spans, a 1200 px view gives 5
        ColumnGridLayoutManager manager = attach(true);
        assertEquals(5, manager.getSpanCount());

        // attached again, it counts from the 4 asked for, not from the 5 it computed
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // The count stays 5 rather than growing, so the requested 4 is still the base.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-normal-mdpi")
    public void normalScreenKeepsRequestedSpanCount() {
        // A normal screen keeps the requested 4 even with the same 1200 px view.
        assertEquals(4, attach(true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-large-mdpi")
    public void zeroWidthWaitsForLayout() {
        ColumnGridLayoutManager manager = attach(false);
        // At width 0 the count stays at the requested 4; idling runs the layout pass, which gives
        // the view 1200 px and the count 5.
        assertEquals(4, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }
}
