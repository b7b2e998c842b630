package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.fragments.EntityInfoFragmentTest;
import com.wn.wnbase.managers.EntityManager;

import merchant.account.EntityDetail;
import merchant.catalog.Product;
import merchant.task.TaskController;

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

    /**
     * Sets a field's text directly. It throws if the id is not an EditText in the activity's
     * layout.
     */
    private static void type(CashCommodityCreateActity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * price and specialPrice are typed as given, so each test picks them to pass or fail the price
     * check. The other five fields always get the same values.
     */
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
        // The delivery charge is set on the shop after sign-in and is never typed into the form.
        shop.put("entity_delivery_charge", "5");
        CashCommodityCreateActity activity = filledForm("30", "25.5");

        shadowOf(activity).clickMenuItem(R.id.action_complete);

        // The form finishing marks the end of the send, and the store is read only after that.
        waitFor(() -> activity.isFinishing());
        JSONArray products = service.store.entities.get(shop.getInt("entity_id")).getJSONArray("spot_products");
        assertEquals(1, products.length());
        assertEquals("红富士苹果", products.getJSONObject(0).getString("product_name"));
        // Prices are stored with two decimals: "30" becomes "30.00" and "25.5" becomes "25.50".
        assertEquals("30.00", products.getJSONObject(0).getString("product_price"));
        assertEquals("25.50", products.getJSONObject(0).getString("product_special_price"));
        // The shop, as its page loads it, lists the product with the shop's own delivery charge.
        EntityDetail page = (EntityDetail) AppCall.run(l -> new EntityManager(new TaskController()).queryEntityById(shop.optInt("entity_id"), l));
        assertEquals("红富士苹果", page.getSpot_products().get(0).getProduct_name());
        // The delivery charge of 5 comes from the shop set above, not from the form.
        assertEquals("5", page.getSpot_products().get(0).getProduct_delivery_charge());
    }

    @Test
    public void theFormScrollsDownToItsDeliveryBoxAndDates() throws Exception {
        JSONObject shop = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, "13600002114"), "老王水果店", 101);
        shop.put("entity_is_service", 1).put("entity_delivery_charge", "5").put("entity_delivery_range", "3公里")
                .put("entity_delivery_charge_threshold", "50");
        ShopSetupLogIn.logIn("13600002114");
        CashCommodityCreateActity form = Robolectric.buildActivity(CashCommodityCreateActity.class).setup().get();
        // Assumes the form scrolls down to these fields at the bottom of the layout.
        for (int id : new int[] {R.id.product_delivery, R.id.entity_set, R.id.product_end_time}) {
            assertOnScreen(form.findViewById(id));
        }
        // Empty, each field names what it takes.
        for (int id : new int[] {R.id.product_tilte, R.id.product_content, R.id.product_notice, R.id.product_price,
                R.id.product_special_price, R.id.product_stock}) {
            assertOnScreen(form.findViewById(id));
        }
        // The hints are what an empty field shows, and only the price and end time hints are
        // checked by text.
        assertEquals("原价", ((EditText) form.findViewById(R.id.product_price)).getHint().toString());
        assertEquals("商品下架时间", ((EditText) form.findViewById(R.id.product_end_time)).getHint().toString());
    }

    @Test
    public void anUpdateChangesTheProductItWasOpenedWith() throws Exception {
        JSONObject shop = EntityInfoFragmentTest.signInWithShop("13600002113");
        CashCommodityCreateActity create = filledForm("30", "25.5");
        shadowOf(create).clickMenuItem(R.id.action_complete);
        waitFor(() -> create.isFinishing());
        // stored is the store's own product object, kept so the update can later be seen in place.
        JSONObject stored = service.store.entities.get(shop.getInt("entity_id")).getJSONArray("spot_products").getJSONObject(0);
        Product product = new Product();
        product.setProduct_id(stored.getString("product_id"));
        product.setProduct_name("红富士苹果");
        product.setProduct_desc("山东产地直供");
        product.setProduct_note("当天送达");
        product.setProduct_price("30.00");
        product.setProduct_special_price("25.50");
        product.setProduct_amount("50");
        // The start and end times are copied from the stored product, so the update carries the
        // same dates.
        product.setProduct_start_time(stored.getLong("product_start_time"));
        product.setProduct_end_time(stored.getLong("product_end_time"));
        product.setProduct_images(new String[0]);

        // The product extra, together with update set to true, opens the form on that product
        // instead of a blank one.
        Intent edit = new Intent().putExtra("product", product).putExtra("update", true);
        CashCommodityCreateActity activity = Robolectric.buildActivity(CashCommodityCreateActity.class, edit).setup().get();
        // The title field is filled from the product passed in.
        assertEquals("红富士苹果", ((EditText) activity.findViewById(R.id.product_tilte)).getText().toString());
        type(activity, R.id.product_price, "28");
        shadowOf(activity).clickMenuItem(R.id.action_complete);

        waitFor(() -> activity.isFinishing());
        // There is still 1 product, because the update changed the existing entry instead of
        // adding one.
        assertEquals(1, service.store.entities.get(shop.getInt("entity_id")).getJSONArray("spot_products").length());
        // stored was read before the update, so "28.00" shows the same stored object was changed
        // in place. The typed 28 is kept with two decimals.
        assertEquals("28.00", stored.getString("product_price"));
    }

    @Test
    public void refusesASpecialPriceAboveThePrice() throws Exception {
        JSONObject shop = EntityInfoFragmentTest.signInWithShop("13600002112");
        CashCommodityCreateActity activity = filledForm("20", "25");

        shadowOf(activity).clickMenuItem(R.id.action_complete);

        // A special price of 25 above a price of 20 is refused with this toast.
        assertEquals("优惠价须小于原价", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The shop JSON has no spot_products key at all, so this form stored no product.
        assertFalse(shop.has("spot_products"));
    }
}
