package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.EntityInfoFragmentTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The merchant's new cash product form: what it sends reaches the shop's spot products. */
@RunWith(RobolectricTestRunner.class)
public class CashCommodityCreateActityTest extends StandInSupport {

    private static void type(CashCommodityCreateActity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CashCommodityCreateActity filledForm(String price, String specialPrice) {
        CashCommodityCreateActity activity = Robolectric.buildActivity(CashCommodityCreateActity.class).setup().get();
        type(activity, R.id.product_tilte, "红富士苹果");
        type(activity, R.id.product_content, "山东产地直供");
        type(activity, R.id.product_notice, "当天送达");
        type(activity, R.id.product_price, price);
        type(activity, R.id.product_special_price, specialPrice);
        type(activity, R.id.product_stock, "50");
        return activity;
    }

    @Test
    public void createsTheProductInTheSignedInShop() throws Exception {
        JSONObject shop = EntityInfoFragmentTest.signInWithShop("13600002111");
        CashCommodityCreateActity activity = filledForm("30", "25.5");

        shadowOf(activity).clickMenuItem(R.id.action_complete);

        waitFor(() -> activity.isFinishing());
        JSONArray products = service.store.entities.get(shop.getInt("entity_id")).getJSONArray("spot_products");
        assertEquals(1, products.length());
        assertEquals("红富士苹果", products.getJSONObject(0).getString("product_name"));
        assertEquals("30.00", products.getJSONObject(0).getString("product_price"));
        assertEquals("25.50", products.getJSONObject(0).getString("product_special_price"));
    }

    @Test
    public void refusesASpecialPriceAboveThePrice() throws Exception {
        JSONObject shop = EntityInfoFragmentTest.signInWithShop("13600002112");
        CashCommodityCreateActity activity = filledForm("20", "25");

        shadowOf(activity).clickMenuItem(R.id.action_complete);

        assertEquals("优惠价须小于原价", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(shop.has("spot_products"));
    }
}
