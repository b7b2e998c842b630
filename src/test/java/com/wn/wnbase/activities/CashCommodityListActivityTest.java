/*
 * Seeds two cash products onto a signed-in shop, opens the product list with that shop's entity_id
 * and checks its rows, then follows a row click into the details screen and checks the second
 * product's name and description there. A second test opens the details screen for an id that was
 * never seeded and waits for the error toast. seed changes the shop object it is given and returns
 * that same object, so callers keep using it.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.EntityInfoFragmentTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The shop's cash products list as the My Business tab opens it (entity_id), and a product's details. */
@RunWith(RobolectricTestRunner.class)
public class CashCommodityListActivityTest extends StandInSupport {

    /** Two spot products on the shop, in the keys apiv1/spotproduct/create stores. */
    public static JSONObject seed(JSONObject shop) throws Exception {
        // Each product's id is the entity_id times ten plus its index, as a string, so a shop with
        // entity_id 7 gets "71" and "72"; the click test later expects the second of these.
        JSONArray products = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            products.put(new JSONObject().put("product_id", "" + (shop.getInt("entity_id") * 10 + i)).put("product_name", "礼盒" + i)
                    .put("product_desc", "精选礼盒" + i).put("product_price", "100.00").put("product_special_price", "8" + i + ".00")
                    .put("product_amount", "10").put("product_purchased_amount", "0").put("product_start_time", "1700000000")
                    .put("product_end_time", "1900000000").put("product_entity_id", shop.getInt("entity_id")).put("product_status", 1)
                    .put("product_images", new JSONArray().put("box" + i + ".jpg")));
        }
        shop.put("spot_products", products);
        // A location and country are filled in only when the shop has no location yet, so one set
        // earlier is kept.
        if (!shop.has("entity_location")) {
            shop.put("entity_location", new JSONObject().put("lat", 31.23).put("lng", 121.47)).put("entity_country", "cn");
        }
        return shop;
    }

    /**
     * The ListView is found as the first child of the content view's first child; populateItems
     * lays out its rows so getChildAt returns row views.
     */
    private static ListView list(android.app.Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ListView list = (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void listsTheShopsCashProductsAndOpensOnesDetails() throws Exception {
        JSONObject shop = seed(EntityInfoFragmentTest.signInWithShop("13600002121"));
        // Only the first product's image is replaced with a served picture, so the loaded-picture
        // check below rests on that product.
        shop.getJSONArray("spot_products").getJSONObject(0)
                .put("product_images", new JSONArray().put(servedPicture("box1.jpg")));
        CashCommodityListActivity activity = Robolectric.buildActivity(CashCommodityListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CashCommodityListActivity.class)
                        .putExtra("entity_id", shop.getInt("entity_id"))).setup().get();

        waitFor(() -> list(activity).getCount() == 2);
        assertLoadedPicture(list(activity), R.id.item_image);
        // With two rows, child 1 is the second product, whose title must be the second seeded
        // name.
        View row = list(activity).getChildAt(1);
        assertEquals("礼盒2", ((TextView) row.findViewById(R.id.item_title)).getText().toString());

        shadowOf(list(activity)).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Clicking position 1 starts the details screen with the second product's id as a long
        // extra; with entity_id 7 that is 7 * 10 + 2 = 72.
        assertEquals(shop.getInt("entity_id") * 10 + 2L, opened.getLongExtra("product_id", 0));

        // The details screen is built from the exact intent the list started, so it receives that
        // product id.
        CashProductDetailsActivity details = Robolectric.buildActivity(CashProductDetailsActivity.class, opened).setup().get();
        waitFor(() -> details.findViewById(R.id.cash_name) != null);
        assertEquals("礼盒2", ((TextView) details.findViewById(R.id.cash_name)).getText().toString());
        assertEquals("精选礼盒2", ((TextView) details.findViewById(R.id.cash_detail_desc)).getText().toString());
    }

    @Test
    public void tellsWhenTheProductIsGone() throws Exception {
        // seed is not called here, so the shop has no spot products and id 999 matches none of
        // them.
        EntityInfoFragmentTest.signInWithShop("13600002122");
        Robolectric.buildActivity(CashProductDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CashProductDetailsActivity.class)
                        .putExtra("product_id", 999L)).setup();

        waitFor(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
