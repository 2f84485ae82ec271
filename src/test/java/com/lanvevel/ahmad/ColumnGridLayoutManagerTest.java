/*
 * Checks that a column grid layout manager created with 2 spans on a fixed 1000 dp, mdpi screen
 * settles on 3 spans once the RecyclerView is laid out. It also checks that the count is still 3
 * after the view is detached and attached again.
 */
package com.lanvevel.ahmad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  @Test
  @Config(qualifiers = "w1000dp-h800dp-mdpi")
  public void fitsTheSpanCountToTheWidth() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView view = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    view.setLayoutManager(manager);

    activity.setContentView(view);
    // Layout work is queued on the main looper, so idling it runs measure and layout before the
    // width and span count are read.
    shadowOf(Looper.getMainLooper()).idle();

    // 600 px for 2 spans: 300 px columns, which 3 columns of a 1000 px view come nearest.
    assertEquals(1000, view.getWidth());
    assertEquals(600, DisplayUtils.getReferenceWidth(activity));
    assertEquals(3, manager.getSpanCount());

    // Swapping in a plain View and then the RecyclerView again detaches and reattaches it, so the
    // second layout must give the same span count.
    activity.setContentView(new View(activity));
    activity.setContentView(view);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, manager.getSpanCount());
  }
}
