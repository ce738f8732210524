/*
 * Checks that the grid layout manager picks its column count from the laid-out width unless the
 * adaptive_grid preference is turned off, in which case it keeps the requested count. The device
 * is 640 by 360 dp at mdpi, so dp and px are equal.
 */
package com.valraro.mczaac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void aWideGridGetsTheColumnsOfTheReferenceWidth() {
        // 360 px / 3 spans is a 120 px column; 640 px / 5 spans (128 px) is the nearest.
        assertEquals(5, spanCountWhenLaidOut());

        // commit writes the preference at once, so the next layout already sees adaptive_grid set
        // to false and is expected to keep 3 spans.
        PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(Activity.class))
                .edit().putBoolean("adaptive_grid", false).commit();
        assertEquals(3, spanCountWhenLaidOut());
    }

    private int spanCountWhenLaidOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // The width check supports the arithmetic: 4 spans would give 160 px and 6 about 107 px,
        // both further from 120 px than 128 px is.
        assertEquals(640, recyclerView.getWidth());
        int spanCount = layoutManager.getSpanCount();
        // Shown again: detached from the window and attached once more.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Reattaching must leave the span count as it was first computed.
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }
}
