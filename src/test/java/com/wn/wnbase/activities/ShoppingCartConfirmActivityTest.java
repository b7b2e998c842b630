package com.wn.wnbase.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.ShoppingCartManager;

import java.lang.ref.WeakReference;
import java.util.List;

import merchant.cart.EntityProduct;
import merchant.cart2.CartManager;
import merchant.response.CartAddResponse;
import merchant.task.TaskController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CommodityEndpoints;
import standin.OrderEndpoints;
import standin.PayEndpoints;
import standin.Store;

/** The cart's order confirmation as the cart opens it: the chosen items, the default address, the purchase. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartConfirmActivityTest extends StandInSupport {

    /** A customer who put two of a shop's gift box (delivered) in the cart through the app and chose it. */
    public static Store.Account customerWithCart(String phone) throws Exception {
        // The owner's number is the customer's with its first three digits replaced by 137, so
        // each customer gets a distinct shop owner.
        Store.Account owner = ShopSetupLogIn.account(service, "137" + phone.substring(3));
        // The seed gives the shop the priced spot product that is bought below.
        JSONObject shop = CashCommodityListActivityTest.seed(ShopSetupLogIn.shop(service, owner, "礼品店", 100));
        Store.Account customer = ShopSetupLogIn.account(service, phone);
        ShopSetupLogIn.logIn(phone);
        // A one-element array lets the anonymous listener hand the reply back to this method.
        final CartAddResponse[] added = new CartAddResponse[1];
        HttpDataManager.HttpCallback listener = new HttpDataManager.HttpCallback() {
            public void onResult(String tag, Boolean success, String message, Object response) {
                added[0] = (CartAddResponse) response;
            }

            public void onFailure(String tag, int code) {
            }

            public void onStart(String tag) {
            }
        };
        // The product id is entity_id × 10 + 1 (entity 4 gives "41"), and "2" is the quantity
        // added.
        new ShoppingCartManager(new TaskController()).createCartItem("" + (shop.getInt("entity_id") * 10 + 1), "spot-product", "" + shop.getInt("entity_id"), "2", 1,
                com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(listener));
        // Adding to the cart is asynchronous; the cart id is known only once the reply arrives.
        waitFor(() -> added[0] != null);
        // Marks the new cart entry as selected under the shop's entity id, which is what the
        // confirmation screen buys.
        CartManager.getInstance().getSelectedProducts().put("" + shop.getInt("entity_id"),
                new java.util.ArrayList<String>(java.util.Arrays.asList(added[0].cart_id)));
        return customer;
    }

    /**
     * Opened with no extras, so the screen works from the selected cart entries.
     */
    private static ShoppingCartConfirmActivity open() {
        return Robolectric.buildActivity(ShoppingCartConfirmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShoppingCartConfirmActivity.class)).setup().get();
    }

    @Test
    public void showsTheTotalAndDefaultAddressAndPurchasesUnpaid() throws Exception {
        Store.Account customer = customerWithCart("13600002141");
        // A default address is added before opening so the screen can fill in the consignee on
        // load.
        List<JSONObject> addresses = CommodityEndpoints.addresses(customer);
        addresses.add(new JSONObject().put("delivery_addr_id", "77").put("delivery_consignee", "赵六")
                .put("delivery_contact", "13600002141").put("delivery_full_addr", "人民路9号").put("delivery_is_default", "1"));
        ShoppingCartConfirmActivity activity = open();

        waitFor(() -> ((TextView) activity.findViewById(R.id.consignee_name)).getText().toString().contains("赵六"));
        // Two units give 162.00, so one unit costs 81.00.
        assertTrue(((TextView) activity.findViewById(R.id.count_total_cash)).getText().toString().contains("162.00"));

        activity.findViewById(R.id.confirm_submit).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Submitting starts the pay screen with the created trade numbers; one shop gives one
        // trade.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        String[] tradeNos = pay.getStringArrayExtra("key_trade_no");
        assertEquals(1, tradeNos.length);
        // The order is created unpaid, and its total is compared at two decimals.
        assertFalse(PayEndpoints.ORDERS.get(tradeNos[0]).paid);
        assertEquals("162.00", PayEndpoints.ORDERS.get(tradeNos[0]).cash.setScale(2).toPlainString());
        assertEquals(customer.id, OrderEndpoints.of(service.store).orders.get(0).getInt("buyer_id"));
        // Buying removes the purchased entry from the customer's cart.
        assertTrue(CommodityEndpoints.cart(customer).isEmpty());
    }

    @Test
    public void aDeliveredItemNeedsAnAddress() throws Exception {
        customerWithCart("13600002142");
        // The order count is taken before opening so the test can show that a refused submit adds
        // nothing.
        int orders = OrderEndpoints.of(service.store).orders.size();
        ShoppingCartConfirmActivity activity = open();
        // The total confirms the screen has loaded before submitting.
        waitFor(() -> ((TextView) activity.findViewById(R.id.count_total_cash)).getText().toString().contains("162.00"));

        activity.findViewById(R.id.confirm_submit).performClick();

        // The item is delivered and no address exists, so submit stops with a toast.
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, OrderEndpoints.of(service.store).orders.size());
    }

    @Test
    public void theOrderFormsSingleSpotProductIsBoughtUnpaid() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13700002143");
        JSONObject shop = CashCommodityListActivityTest.seed(ShopSetupLogIn.shop(service, owner, "礼品店", 100));
        ShopSetupLogIn.account(service, "13600002143");
        ShopSetupLogIn.logIn("13600002143");
        // What CashSubOrdFragment hands the confirmation: three to pick up at the shop.
        EntityProduct order = new EntityProduct();
        order.setEntity_id("" + shop.getInt("entity_id"));
        order.setEntity_account_id("" + owner.id);
        // Delivery is not supported, so the order is a pickup, needs no address, and submits
        // without one.
        order.setIsSupportDelivery("0");
        order.setProduct_id("" + (shop.getInt("entity_id") * 10 + 1));
        order.setProductType("spot-product");
        // Three units at 81.00 make the 243.00 total awaited below.
        order.setTotalProductAmount("3");
        ShoppingCartConfirmActivity activity = Robolectric.buildActivity(ShoppingCartConfirmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShoppingCartConfirmActivity.class)
                        .putExtra("prodcut_order_alone", order).putExtra("product_type", "spot-product")).setup().get();

        waitFor(() -> ((TextView) activity.findViewById(R.id.count_total_cash)).getText().toString().contains("243.00"));
        activity.findViewById(R.id.confirm_submit).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        String[] tradeNos = shadowOf(activity).getNextStartedActivity().getStringArrayExtra("key_trade_no");
        assertFalse(PayEndpoints.ORDERS.get(tradeNos[0]).paid);
        // The purchase raises the product's purchased amount to 3 in the shop record the seed
        // returned.
        assertEquals("3", shop.getJSONArray("spot_products").getJSONObject(0).getString("product_purchased_amount"));
    }
}
