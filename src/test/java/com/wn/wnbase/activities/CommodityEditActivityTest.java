/*
 * Opens a signed-in shop's commodity list and edits commodities through CommodityEditActivity. A
 * changed price is saved to the shop and, once the editor's result is handed back, shows in the
 * list row. A new commodity shows an image cell and empty fields with hints, and an empty
 * description keeps the editor open with a toast. The list starts the editor for a result, so the
 * tests pass the editor's result code and intent back to the list by hand.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.EntityInfoFragmentTest;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One commodity's editor as the commodity list opens it (commodity_info, index): the change reaches the shop and the list. */
@RunWith(RobolectricTestRunner.class)
public class CommodityEditActivityTest extends StandInSupport {

    /**
     * populateItems lays out the rows so getChildAt returns row views.
     */
    private static ListView rows(CommodityListActivity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.commodity_list)).getRefreshableView();
        shadowOf(list).populateItems();
        return list;
    }

    private static CommodityEditActivity openFirst(CommodityListActivity list) {
        // Child 1 holds the first commodity, as the index 0 asserted below shows; its action_next
        // button opens the editor.
        rows(list).getChildAt(1).findViewById(R.id.action_next).performClick();
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(0, opened.getIntExtra("index", -1));
        // The editor is built from the exact intent the list started, so it receives the commodity
        // and its index.
        return Robolectric.buildActivity(CommodityEditActivity.class, opened).setup().get();
    }

    @Test
    public void aNewPriceReachesTheShopAndTheList() throws Exception {
        JSONObject shop = EntityInfoFragmentTest.signInWithShop("13600002151");
        CommodityListActivity list = CommodityListActivityTest.open();
        CommodityEditActivity edit = openFirst(list);
        // Opening the editor fills the description field from the first commodity.
        assertEquals("苹果1", ((EditText) edit.findViewById(R.id.image_description_input)).getText().toString());

        ((EditText) edit.findViewById(R.id.price_input)).setText("15.5");
        shadowOf(edit).clickMenuItem(R.id.action_done);

        waitFor(() -> edit.isFinishing());
        // The shop object returned at sign-in is read after the save and must hold the new price
        // as a string.
        assertEquals("15.5", shop.getJSONArray("commodity_info").getJSONObject(0).getString("commodity_price"));
        // The editor's result code and intent are handed to the list, after which row 1 must show
        // the new price.
        shadowOf(list).receiveResult(new Intent(list, CommodityEditActivity.class), shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        assertEquals("15.5", ((TextView) rows(list).getChildAt(1).findViewById(R.id.good_price)).getText().toString());
    }

    @Test
    public void aNewCommodityShowsWhereToAddItsPicture() throws Exception {
        EntityInfoFragmentTest.signInWithShop("13600002153");
        CommodityListActivity list = CommodityListActivityTest.open();
        shadowOf(list).clickMenuItem(R.id.action_new);
        CommodityEditActivity edit = Robolectric.buildActivity(CommodityEditActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();

        ImageView cell = (ImageView) edit.findViewById(R.id.commodity_image);
        // Before any picture is chosen, the picture cell must have a height and show a drawable.
        assertTrue(cell.getHeight() > 0 && cell.getDrawable() != null);
        // Empty, each field names what it takes.
        assertOnScreen(edit.findViewById(R.id.image_description_input));
        assertOnScreen(edit.findViewById(R.id.price_input));
        assertEquals("商品描述", ((EditText) edit.findViewById(R.id.image_description_input)).getHint().toString());
        assertEquals("价格", ((EditText) edit.findViewById(R.id.price_input)).getHint().toString());
        // Tapping the cell must open an alert dialog.
        cell.performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCommodityNeedsADescription() throws Exception {
        EntityInfoFragmentTest.signInWithShop("13600002152");
        // The editor opens on the first commodity, and its description is then cleared.
        CommodityEditActivity edit = openFirst(CommodityListActivityTest.open());
        ((EditText) edit.findViewById(R.id.image_description_input)).setText("");

        shadowOf(edit).clickMenuItem(R.id.action_done);

        assertEquals(edit.getString(R.string.commodity_desc_is_required), ShadowToast.getTextOfLatestToast());
        // After the refused save, the editor must not be finishing.
        assertFalse(edit.isFinishing());
    }
}
