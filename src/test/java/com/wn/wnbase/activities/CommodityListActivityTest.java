/*
 * Drives the commodity list screen under Robolectric against the service's in-process store. A
 * signed-in shop's commodity images go into the launch intent, rows are read from the
 * pull-to-refresh list, and menu actions delete or reorder entries. Each test signs in first,
 * because open reads the entity from AppState. Each test then checks the service's stored
 * commodity_info array and what the screen or its result intent shows. Two adapter entries are not
 * commodities, and one of them comes before the first commodity.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.EntityInfoFragmentTest;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import merchant.catalog2.CommodityImage;
import merchant.session.AppState;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The merchant's commodity pictures list, opened with the shop's commodities and editable. */
@RunWith(RobolectricTestRunner.class)
public class CommodityListActivityTest extends StandInSupport {

    /**
     * Copies the signed-in entity's commodity images into a new ArrayList, which putExtra takes as
     * a Serializable. The list is passed with editable set to true. setup() runs create, start and
     * resume, so the views exist when this returns.
     */
    static CommodityListActivity open() {
        ArrayList<CommodityImage> list = new ArrayList<CommodityImage>(AppState.getInstance().getEntity().getCommodityImages());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommodityListActivity.class)
                .putExtra("commodity_list", list).putExtra("editable", true);
        return Robolectric.buildActivity(CommodityListActivity.class, intent).setup().get();
    }

    /**
     * Unwraps the ListView inside the pull-to-refresh widget and has Robolectric lay out its
     * children, which getChildAt needs. Call it again after any change to see fresh rows.
     */
    private static ListView rows(CommodityListActivity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.commodity_list)).getRefreshableView();
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Uses child row + 1 because a non-commodity entry comes first, so description(list, 0) reads
     * child 1.
     */
    private static String description(ListView list, int row) {
        return ((TextView) list.getChildAt(row + 1).findViewById(R.id.good_description)).getText().toString();
    }

    @Test
    public void showsTheCommoditiesAndDeletesTheSelectedOneAtTheService() throws Exception {
        // Signing in loads the shop's entity, and its entity_id is the key into the service's
        // store.
        int shopId = EntityInfoFragmentTest.signInWithShop("13600002101").getInt("entity_id");
        CommodityListActivity activity = open();
        ListView list = rows(activity);
        // Three commodities plus the two non-commodity entries.
        assertEquals(3, list.getAdapter().getCount() - 2);
        assertEquals("苹果1", description(list, 0));
        // Child 2 is the second commodity; its selection box stays hidden until delete mode.
        assertEquals("20", ((TextView) list.getChildAt(2).findViewById(R.id.good_price)).getText().toString());
        assertFalse(list.getChildAt(2).findViewById(R.id.select_input_box).isShown());

        // The delete action shows the selection boxes, so the rows are laid out again before they
        // are checked.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        list = rows(activity);
        assertTrue(list.getChildAt(2).findViewById(R.id.select_input_box).isShown());
        // Selecting the second commodity and confirming leaves 苹果1 and 苹果3.
        list.getChildAt(2).findViewById(R.id.select_input_box).performClick();
        activity.findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Keeps the old array reference, so the wait ends once the service holds a different
        // array.
        JSONArray stored = service.store.entities.get(shopId).getJSONArray("commodity_info");
        waitFor(() -> stored != service.store.entities.get(shopId).getJSONArray("commodity_info"));
        JSONArray kept = service.store.entities.get(shopId).getJSONArray("commodity_info");
        assertEquals(2, kept.length());
        assertEquals("苹果3", kept.getJSONObject(1).getString("img_desc"));
        // The screen updates only after the service answers, so it is polled until two commodities
        // remain.
        waitFor(() -> rows(activity).getAdapter().getCount() - 2 == 2);
        assertEquals("苹果3", description(rows(activity), 1));
    }

    @Test
    public void movingACommodityToTheTopSendsTheNewOrderAndHandsTheListBack() throws Exception {
        int shopId = EntityInfoFragmentTest.signInWithShop("13600002102").getInt("entity_id");
        CommodityListActivity activity = open();
        ListView list = rows(activity);
        // Position 3 is the third commodity, 苹果3, because position 0 is not a commodity.
        shadowOf(list).performItemClick(3);
        shadowOf(activity).clickMenuItem(R.id.action_top);
        shadowOf(activity).clickMenuItem(R.id.action_done);

        // Finishing means the save went through and a toast means it did not, so asserting there
        // is no toast tells the two apart.
        waitFor(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        JSONArray stored = service.store.entities.get(shopId).getJSONArray("commodity_info");
        assertEquals("苹果3", stored.getJSONObject(0).getString("img_desc"));
        // The result intent hands back all three commodities with the moved one first.
        ArrayList<?> back = (ArrayList<?>) shadowOf(activity).getResultIntent().getSerializableExtra("commodity_list");
        assertEquals("苹果3", ((CommodityImage) back.get(0)).getImg_desc());
        assertTrue(back.size() == 3);
    }

    @Test
    public void aCommodityMovedToTheTopIsSavedWhenLeavingWithBack() throws Exception {
        int shopId = EntityInfoFragmentTest.signInWithShop("13600002109").getInt("entity_id");
        CommodityListActivity activity = open();
        shadowOf(rows(activity)).performItemClick(3);
        shadowOf(activity).clickMenuItem(R.id.action_top);
        // Back alone, without the done action, still saves the new order and sets the result.
        activity.onBackPressed();

        waitFor(activity::isFinishing);
        JSONArray stored = service.store.entities.get(shopId).getJSONArray("commodity_info");
        assertEquals("苹果3", stored.getJSONObject(0).getString("img_desc"));
        ArrayList<?> back = (ArrayList<?>) shadowOf(activity).getResultIntent().getSerializableExtra("commodity_list");
        assertEquals("苹果3", ((CommodityImage) back.get(0)).getImg_desc());
    }
}
