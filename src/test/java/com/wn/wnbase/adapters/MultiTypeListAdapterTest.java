/*
 * Puts an info row and a cellphone row into MultiTypeListAdapter on a bare ListView. It then
 * forces measure and layout so the list actually creates row views, and checks that both rows
 * appear and that the info row shows its value.
 */
package com.wn.wnbase.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;

import java.util.ArrayList;
import java.util.List;

import merchant.listitem.CellphoneSettingItem;
import merchant.listitem.InfoSettingItem;
import merchant.listitem.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A ListView takes the settings rows of several view types (as UserInfoSettingsActivity shows them). */
@RunWith(RobolectricTestRunner.class)
public class MultiTypeListAdapterTest {

    @Test
    public void aListViewShowsRowsOfEachType() {
        InfoSettingItem name = new InfoSettingItem();
        name.title = "店名";
        name.value = "老王水果店";
        List<ListItem> items = new ArrayList<ListItem>();
        items.add(name);
        items.add(new CellphoneSettingItem());
        ListView list = new ListView(RuntimeEnvironment.getApplication());

        list.setAdapter(new MultiTypeListAdapter(RuntimeEnvironment.getApplication(), items));
        // A ListView creates child views only during layout, so without this measure and layout
        // getChildCount() would be 0. The 480×800 exact size leaves room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Two children means a view was built for each of the two item types.
        assertEquals(2, list.getChildCount());
        assertEquals("老王水果店", ((TextView) list.getChildAt(0).findViewById(R.id.user_setting_value)).getText().toString());
    }
}
