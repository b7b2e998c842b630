package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.CashCommodityListActivityTest;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.managers.LocationHelper;

import merchant.cart.EntityProduct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CommodityEndpoints;
import standin.Store;

/** A cash product's page for a customer: add to the cart, and buy now through the order form (CashSubOrdFragment). */
@RunWith(RobolectricTestRunner.class)
public class CashCommodityDetialFragmentTest extends StandInSupport {

    /**
     * Builds and starts the details screen for the shop's product. Its id is derived from the shop
     * id: entity id 7 gives 7 * 10 + 1 = 71, passed as a long product_id extra.
     */
    private static CashProductDetailsActivity open(JSONObject shop) throws Exception {
        CashProductDetailsActivity details = Robolectric.buildActivity(CashProductDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CashProductDetailsActivity.class)
                        .putExtra("product_id", shop.getInt("entity_id") * 10 + 1L)).setup().get();
        // Returns only once the cart button exists, so callers can click it at once.
        waitFor(() -> details.findViewById(R.id.shopping_cart) != null);
        return details;
    }

    @Test
    public void addsToTheCartAndOrdersThroughTheOrderForm() throws Exception {
        JSONObject shop = CashCommodityListActivityTest.seed(
                ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, "13700002171"), "礼品店", 100));
        Store.Account customer = ShopSetupLogIn.account(service, "13600002171");
        ShopSetupLogIn.logIn("13600002171");
        // The shop stands 0.01 degrees (1.1 km) north of the device.
        shop.put("entity_location", new JSONObject().put("lat", LocationHelper.getInstance().getLatitude() + 0.01)
                .put("lng", LocationHelper.getInstance().getLongitude()));
        CashProductDetailsActivity details = open(shop);
        assertEquals("1.1km", ((TextView) details.findViewById(R.id.distance_tv)).getText().toString());
        // Each of the four image views must pass assertOnScreen for the signed-in customer.
        for (int id : new int[] {R.id.sec_image, R.id.card_image, R.id.attention_image, R.id.dis_image}) {
            assertOnScreen(details.findViewById(id));
        }

        details.findViewById(R.id.shopping_cart).performClick();
        waitFor(() -> ShadowToast.showedToast("商品已添加到购物车"));
        assertEquals(1, CommodityEndpoints.cart(customer).size());

        // Buy now puts the order form into the same screen, so its submit button is awaited before
        // use.
        details.findViewById(R.id.buy_immediately).performClick();
        waitFor(() -> details.findViewById(R.id.cash_order_submit) != null);
        assertOnScreen(details.findViewById(R.id.cash_order_account_add));
        // The total of "2" asserted below rests on this single press of the add control.
        details.findViewById(R.id.cash_order_account_add).performClick();
        assertOnScreen(details.findViewById(R.id.cash_order_submit));
        details.findViewById(R.id.cash_order_submit).performClick();
        // Submitting starts the confirmation screen; its intent carries the order under the key
        // spelled exactly prodcut_order_alone.
        Intent confirm = shadowOf(details).getNextStartedActivity();
        EntityProduct order = (EntityProduct) confirm.getSerializableExtra("prodcut_order_alone");
        assertEquals("spot-product", confirm.getStringExtra("product_type"));
        assertEquals("2", order.getTotalProductAmount());
        // The order holds the entity id as a string, so the shop's int id is compared as text.
        assertEquals("" + shop.getInt("entity_id"), order.getEntity_id());
    }

    @Test
    public void theCommentsOpenForTheProductsShop() throws Exception {
        JSONObject shop = CashCommodityListActivityTest.seed(
                ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, "13700002173"), "礼品店", 100));
        ShopSetupLogIn.account(service, "13600002173");
        ShopSetupLogIn.logIn("13600002173");
        CashProductDetailsActivity details = open(shop);

        details.findViewById(R.id.cash_item_detail_feedback_pane).performClick();

        Intent comments = shadowOf(details).getNextStartedActivity();
        // The started intent must carry the shop's id as an int entity_id; the default 0 would
        // show that it is missing.
        assertEquals(shop.getInt("entity_id"), comments.getIntExtra("entity_id", 0));
    }

    @Test
    public void theShopOwnerCannotBuyHisOwnProduct() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13700002172");
        JSONObject shop = CashCommodityListActivityTest.seed(ShopSetupLogIn.shop(service, owner, "礼品店", 100));
        ShopSetupLogIn.logIn("13700002172");
        CashProductDetailsActivity details = open(shop);

        // The owner is still offered the buy button; the refusal only appears after the click, as
        // the toast.
        assertOnScreen(details.findViewById(R.id.buy_immediately));
        details.findViewById(R.id.buy_immediately).performClick();

        assertEquals(details.getString(R.string.order_purchase_invalid_self), ShadowToast.getTextOfLatestToast());
    }
}
