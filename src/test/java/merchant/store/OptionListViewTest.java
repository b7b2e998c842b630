/*
 * Tests the option list built from a flag bitmask, a label map, an icon map and a title. The
 * options helper applies every setting and then calls buildLayout, and rows reads each row's label
 * back out of the view tree. The tests pin three things: the order of the rows, the id a tapped
 * row reports, and what a rebuild with zero flags or an empty flag set does.
 */
package merchant.store;

import static merchant.ViewTree.all;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The option rows: one row per flag set, in a fixed order, and a tap reports the row's flag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionListViewTest {

    /**
     * Labels are keyed by the same CardMode constants that are used as flags, and only MODE_LINK
     * gets its own icon. buildLayout runs after every setter so the rows reflect these settings.
     */
    private static OptionListView options(Activity activity, int flags) {
        HashMap<Integer, String> labels = new HashMap<Integer, String>();
        labels.put(CardMode.MODE_LIST, "常用银行卡");
        labels.put(CardMode.FLAG_SUBTITLE, "其他支付方式");
        labels.put(CardMode.MODE_LINK, "银联账户");
        HashMap<Integer, Drawable> icons = new HashMap<Integer, Drawable>();
        icons.put(CardMode.MODE_LINK, new ColorDrawable(Color.GRAY));
        OptionListView view = new OptionListView(activity);
        view.setIcon(new ColorDrawable(Color.WHITE)).setFlags(flags).setLabels(labels).setIcons(icons);
        view.setTitle("请选择").buildLayout();
        return view;
    }

    /**
     * Each RelativeLayout in the tree counts as one row, and its first TextView gives the row's
     * label.
     */
    private static List<String> rows(OptionListView view) {
        List<String> rows = new ArrayList<String>();
        for (RelativeLayout row : all(view, RelativeLayout.class)) {
            rows.add(all(row, TextView.class).get(0).getText().toString());
        }
        return rows;
    }

    @Test
    public void showsTheFlaggedRowsAndReportsTheTappedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OptionListView view = options(activity, CardMode.FLAG_SUBTITLE | CardMode.MODE_LINK | CardMode.MODE_LIST);
        final List<Integer> tapped = new ArrayList<Integer>();
        view.setListener(new OptionListView.OptionListener() {
            public void onOptionClicked(int id) {
                tapped.add(id);
            }
        });
        activity.setContentView(view);

        assertEquals("请选择", all(view, TextView.class).get(0).getText().toString());
        // Rows come out list, link, subtitle, which is not the order the flags are OR'd together
        // in the call above.
        assertEquals("[常用银行卡, 银联账户, 其他支付方式]", rows(view).toString());
        List<RelativeLayout> rowViews = all(view, RelativeLayout.class);
        rowViews.get(1).performClick();
        rowViews.get(2).performClick();
        // Row 1 is the MODE_LINK row and row 2 the FLAG_SUBTITLE row, so the expected ids require
        // MODE_LINK to be 2 and FLAG_SUBTITLE to be 4.
        assertEquals("[2, 4]", tapped.toString());
    }

    @Test
    public void flagsPickTheRowsAndNoFlagHidesTheList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OptionListView view = options(activity, CardMode.FLAG_SUBTITLE | CardMode.MODE_LIST);
        assertEquals("[常用银行卡, 其他支付方式]", rows(view).toString());

        // zero keeps the flags; a rebuild replaces the rows instead of adding to them
        view.setFlags(0).buildLayout();
        assertEquals("[常用银行卡, 其他支付方式]", rows(view).toString());

        OptionListView none = options(activity, CardMode.MODE_DEFAULT);
        // With no flag set the view builds no children at all (not even the title) and is hidden
        // with GONE.
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(0, none.getChildCount());
    }
}
