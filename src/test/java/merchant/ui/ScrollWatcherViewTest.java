/*
 * Tests that the scroll view reports its offset on a finger lift, then keeps checking while the
 * content still moves. Reports go to the listener set with setScrollListener. Checking continues
 * until two looks in a row see the same offset, and the timing is driven by idling the main
 * looper.
 */
package merchant.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scroll view reports its offset when touched and keeps reporting after the finger lifts until it stops moving. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScrollWatcherViewTest {

    @Test
    public void reportsTheOffsetUntilTheScrollSettles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollWatcherView scroll = new ScrollWatcherView(activity);
        View page = new View(activity);
        // The page is 5000 tall so that offsets of 300 and 500 are both within the scroll range.
        page.setMinimumHeight(5000);
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        activity.setContentView(scroll);
        // Idling lets the view and page lay out before scrolling.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Integer> offsets = new ArrayList<Integer>();
        scroll.setScrollListener(new ScrollWatcherView.ScrollListener() {
            public void onScroll(int y) {
                offsets.add(y);
            }
        });

        scroll.scrollTo(0, 300);
        long now = SystemClock.uptimeMillis();
        // A lift with the offset at 300 reports 300 at once.
        scroll.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("[300]", offsets.toString());
        // still moving after the lift (a fling): reported again until two looks agree
        scroll.scrollTo(0, 500);
        // Idling 20 ms lets the delayed checks posted after the lift run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(500, offsets.get(offsets.size() - 1).intValue());
        // The first check sees 500 and differs from 300, so it reports and looks again. The second
        // check also sees 500, matches, and the checking stops.
        assertEquals("[300, 500, 500]", offsets.subList(0, 3).toString());
    }
}
