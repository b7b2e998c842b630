package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.CashProductDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

/** The hot products strip of a shop, as the reservation and cash product details add it. */
@RunWith(RobolectricTestRunner.class)
public class EntityHotProductFragmentTest extends StandInSupport {

    /**
     * Builds one product JSON; only the id, name, regular price and special price vary, and every
     * other field is fixed.
     */
    private static JSONObject product(int id, String name, String price, String special) throws Exception {
        return new JSONObject().put("product_id", "" + id).put("product_name", name).put("product_desc", "")
                .put("product_price", price).put("product_special_price", special).put("product_gold", "0")
                .put("product_amount", "10").put("product_purchased_amount", "0").put("product_start_time", 0)
                .put("product_end_time", 0).put("product_status", 1).put("product_category_code", 1)
                .put("product_keywords", "").put("product_is_shipping", 0).put("product_images", new JSONArray())
                .put("product_note", "").put("product_delivery_charge_threshold", "0").put("product_delivery_charge", "0")
                .put("product_delivery_range", "0").put("product_lon", 113.3).put("product_lat", 23.1);
    }

    @Test
    public void showsUpToThreeSpotProductsAndOpensOne() throws Exception {
        Store.Account owner = service.store.createAccount("13300000001");
        JSONObject shop = EntityInfoFragmentTest.shop(service.store, owner, "老赵果园");
        JSONArray products = new JSONArray();
        // Products 71 to 74 are named 橙子1 to 橙子4; product i costs 10 + i with a special price of 8
        // + i, so product 72 is 12 and 10.
        for (int i = 1; i <= 4; i++) {
            products.put(product(70 + i, "橙子" + i, "" + (10 + i), "" + (8 + i)));
        }
        shop.put("spot_products", products);

        Bundle args = new Bundle();
        args.putString("entity_id", "" + shop.getInt("entity_id"));
        args.putString("lat", "23.1");
        args.putString("lng", "113.3");
        args.putInt("product_id", 72);
        args.putInt("product_type", 2);
        EntityInfoFragmentTest.Host host = Robolectric.buildActivity(EntityInfoFragmentTest.Host.class).setup().get();
        EntityHotProductFragment strip = new EntityHotProductFragment();
        strip.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, strip, "entity_hot_product").commitNow();

        GridView grid = (GridView) strip.getView().findViewById(R.id.hotproducts);
        // Four products go in, but the grid must settle at three.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        TextView name = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.product_name);
        assertEquals("橙子2", name.getText().toString());
        TextView price = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.present_price);
        // Row 1 is 橙子2, with regular price 12 and special price 10; "￥10" shows that the special
        // price is displayed.
        assertEquals("￥10", price.getText().toString());

        // The click passes no view, only position 1 and id 1; the started intent must hold product
        // 72 as a long extra.
        grid.performItemClick(null, 1, 1);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(CashProductDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(72L, opened.getLongExtra("product_id", 0));
    }
}
