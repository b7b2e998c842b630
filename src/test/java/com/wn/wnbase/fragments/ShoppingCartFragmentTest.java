package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.ShoppingCartConfirmActivityTest;

import java.util.Locale;

import merchant.cart2.CartManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shopping cart page, in a plain host: the cart grouped by shop, chosen and settled. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartFragmentTest extends StandInSupport {

    /** The cart page of a customer with a cart, in a plain host, with its shop's row laid out. */
    private static ShoppingCartFragment openCart(String phone) throws Exception {
        ShoppingCartConfirmActivityTest.customerWithCart(phone);
        CartManager.getInstance().clearSelectedProducts();
        EntityInfoFragmentTest.Host host = Robolectric.buildActivity(EntityInfoFragmentTest.Host.class).setup().get();
        ShoppingCartFragment cart = new ShoppingCartFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cart).commitNow();
        ListView list = (ListView) cart.getView().findViewById(R.id.cart_list);

        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        return cart;
    }

    @Test
    public void showsTheCartByShopAndChoosesItsItems() throws Exception {
        ShoppingCartFragment cart = openCart("13600002161");
        EntityInfoFragmentTest.Host host = (EntityInfoFragmentTest.Host) cart.getActivity();
        ListView list = (ListView) cart.getView().findViewById(R.id.cart_list);
        assertEquals("礼品店", ((TextView) list.getChildAt(0).findViewById(R.id.entity_name)).getText().toString());
        assertOnScreen(cart.getView().findViewById(R.id.choose_all));

        cart.getView().findViewById(R.id.settlement).performClick();
        assertEquals("请选择要结算的商品", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        // Choosing all puts the shop's items in the selection that the order confirmation sends,
        // and the total and the settle button count them: 2 delivered boxes at 81.00.
        cart.getView().findViewById(R.id.choose_all).performClick();
        assertEquals(1, CartManager.getInstance().getSelectedProducts().size());
        assertEquals(1, CartManager.getInstance().getSelectedProducts().values().iterator().next().size());
        assertEquals("总计:￥162.00", ((TextView) cart.getView().findViewById(R.id.total_price)).getText().toString());
        assertEquals("结算(2)", ((TextView) cart.getView().findViewById(R.id.settlement)).getText().toString());
        list.requestLayout(); // populateItems left the list 10000 px high
        shadowOf(Looper.getMainLooper()).idle();
        assertOnScreen(list.getChildAt(0).findViewById(R.id.product_add));

        // A product that its shop took down shows the offline tag in place of its check box.
        for (JSONObject shop : service.store.entities.values()) {
            if (shop.has("spot_products") && "礼品店".equals(shop.optString("entity_name"))) {
                shop.getJSONArray("spot_products").getJSONObject(0).put("product_status", 0);
            }
        }
        ShoppingCartFragment again = new ShoppingCartFragment();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, again).commitNow();
        ListView rows = (ListView) again.getView().findViewById(R.id.cart_list);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        shadowOf(rows).populateItems();
        assertOnScreen(rows.getChildAt(0).findViewById(R.id.product_offline));
    }

    @Test
    public void theTotalFollowsAnEditedQuantityOnAnyDevice() throws Exception {
        ShoppingCartFragment cart = openCart("13600002162");
        ListView list = (ListView) cart.getView().findViewById(R.id.cart_list);

        // The total is summed from prices formatted as text, whatever decimal mark the device uses,
        // and a third box added on the item counts in it at once, as on the button.
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            cart.getView().findViewById(R.id.choose_all).performClick();
            list.getChildAt(0).findViewById(R.id.product_add).performClick();
        } finally {
            Locale.setDefault(deviceLocale);
        }
        assertEquals("总计:￥243.00", ((TextView) cart.getView().findViewById(R.id.total_price)).getText().toString());
        assertEquals("结算(3)", ((TextView) cart.getView().findViewById(R.id.settlement)).getText().toString());
    }
}
