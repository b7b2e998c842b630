package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.activities.MerchantMainTabActivity;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PublicMessageManager2;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.DigestUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import merchant.auth.LoginResponse;
import merchant.catalog2.CommodityImage;
import merchant.session.AppState;
import merchant.task.TaskController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ShopPageEndpoints;
import standin.Store;

/** The My Business tab: the signed-in merchant's shop page with the arguments the main tab host gives it. */
@RunWith(RobolectricTestRunner.class)
public class EntityInfoFragmentTest extends StandInSupport {

    /** Records a manager call's end; takes a log-in's answer as the log-in screen does. */
    static class Done implements HttpDataManager.HttpCallback {
        /**
         * Stays null until an answer arrives; call waits for it to become non-null.
         */
        Boolean success;
        String message;

        /**
         * Stores the message before success, so once a waiter sees success set, the message is
         * already there.
         */
        public void onResult(String tag, Boolean success, String message, Object response) {
            this.message = message;
            // A successful log-in's response is applied before success is set, so the waiter finds
            // the account already signed in.
            if (success && response instanceof LoginResponse) {
                UserAccountManager.applyLoginResponse((LoginResponse) response);
            }
            this.success = success;
        }

        public void onFailure(String tag, int code) {
            // Sets only success to false; message stays null and the code is dropped.
            success = false;
        }

        public void onStart(String tag) {
        }
    }

    /** A merchant with a shop of two photos and three commodities, signed in through the app's log-in. */
    public static JSONObject signInWithShop(String phone) throws Exception {
        // Stores the digest of "secret" as the password, while the log-in below sends the plain
        // text.
        Store.Account account = service.store.createAccount(phone);
        account.password = DigestUtil.digest("secret");
        JSONObject shop = shop(service.store, account, "老王水果店");
        // The log-in runs through UserAccountManager and Done, which applies the response; the
        // assertion then checks that AppState agrees.
        call(cb -> new UserAccountManager(new TaskController()).loginWithPassword(phone, "secret", cb));
        assertTrue(AppState.getInstance().hasLogined());
        return shop;
    }

    /**
     * Writes a shop straight into the store. Its commodities get ids 100 * entity id + i, so shop
     * 3 has commodities 301, 302 and 303, priced "10", "20" and "30".
     */
    public static JSONObject shop(Store store, Store.Account owner, String name) throws Exception {
        int id = store.newEntityId();
        JSONArray images = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            images.put(new JSONObject().put("img_normal", "shop" + i + ".jpg").put("img_thumb", "shop" + i + ".jpg").put("img_desc", "门面" + i));
        }
        JSONArray commodities = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            commodities.put(new JSONObject().put("commodity_id", 100 * id + i).put("commodity_seq", i)
                    .put("img_normal", "c" + i + ".jpg").put("img_thumb", "c" + i + ".jpg").put("img_desc", "苹果" + i)
                    .put("commodity_price", "" + (10 * i)));
        }
        // The owner is set as both account_id and entity_account_id; the location is fixed at
        // 23.1, 113.3.
        JSONObject shop = new JSONObject().put("entity_id", id).put("account_id", owner.id).put("entity_account_id", owner.id)
                .put("entity_name", name).put("entity_address", "人民路1号").put("entity_phone_no", "02088886666")
                .put("entity_desc", "新鲜水果").put("entity_web", "").put("entity_city", "020").put("entity_country", "CN")
                .put("entity_category", 100).put("entity_status", 1).put("entity_baseinfo_version_no", "1")
                .put("entity_is_fixed", 1).put("entity_location", new JSONObject().put("lat", 23.1).put("lng", 113.3))
                .put("entity_images", images).put("commodity_info", commodities);
        // The shop is registered under its id and added to the owner's entity ids; the same
        // JSONObject is put in the map and returned.
        store.entities.put(id, shop);
        owner.entityIds.add(id);
        return shop;
    }

    /** A plain screen of the app's base class that holds a fragment. */
    public static class Host extends BaseActivity {
    }

    /** The My Business tab, the first of the main tabs, as MerchantMainTabActivity opens it. */
    static EntityInfoFragment myBusinessTab() {
        // Builds the main tab screen from scratch and takes the fragment registered under "My
        // Business"; the cast fails if that tag holds another fragment type.
        MerchantMainTabActivity main = Robolectric.buildActivity(MerchantMainTabActivity.class).setup().get();
        return (EntityInfoFragment) main.getSupportFragmentManager().findFragmentByTag("My Business");
    }

    /**
     * A missing id or a view that is not a TextView fails the test here.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSignedInMerchantsShop() throws Exception {
        signInWithShop("13600000001");

        EntityInfoFragment tab = myBusinessTab();
        BaseActivity host = (BaseActivity) tab.getActivity();

        assertEquals("老王水果店", text(tab, R.id.shop_title));
        assertEquals("人民路1号", text(tab, R.id.address_text));
        assertEquals("02088886666", text(tab, R.id.phone_number));
        // The action bar title is awaited rather than asserted at once like the fields above.
        waitFor(() -> "老王水果店".equals(String.valueOf(host.getSupportActionBar().getTitle())));
        // The see-all labels are the see_all string formatted with the counts from shop: 2 photos
        // and 3 commodities.
        assertEquals(host.getString(R.string.see_all, 2), text(tab, R.id.see_all_shop_photos));
        assertEquals(host.getString(R.string.see_all, 3), text(tab, R.id.see_all_commodity));
    }

    @Test
    public void eachSectionCanBeScrolledToOnASmallScreen() throws Exception {
        signInWithShop("13600000007");

        EntityInfoFragment tab = myBusinessTab();

        // Every section, down to the shop photos, must pass assertOnScreen at the default screen
        // size.
        for (int id : new int[] {R.id.entity_phone_panel, R.id.entity_star_panel, R.id.not_enough_review_help_button,
                R.id.see_all_latest, R.id.empty_public_message_panel, R.id.see_all_commodity, R.id.see_all_shop_photos}) {
            assertOnScreen(tab.getView().findViewById(id));
        }
    }

    /** Waits for a manager call's answer. */
    static Done call(Consumer<WeakReference<HttpDataManager.HttpCallback>> request) throws Exception {
        // Done reaches the request through held, which yields the WeakReference the managers take;
        // the local done keeps it reachable until the answer.
        Done done = new Done();
        request.accept(com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(done));
        // Returns on success and on failure alike, so callers check success or message themselves.
        waitFor(() -> done.success != null);
        return done;
    }

    @Test
    public void showsTheShopsLatestPublicMessage() throws Exception {
        int shopId = signInWithShop("13600000002").getInt("entity_id");
        // The message body is itself JSON, sent as a string.
        String message = new JSONObject().put("title", "新到荔枝").put("content", "今天到货，欢迎品尝").put("summary", "")
                .put("link", "").put("images", new JSONArray()).toString();
        assertTrue(call(cb -> new PublicMessageManager2(new TaskController())
                .createPublicMessage(shopId, "1", message, 0, cb)).success);

        EntityInfoFragment tab = myBusinessTab();

        View panel = tab.getView().findViewById(R.id.public_message_panel);
        // The panel is awaited because it becomes visible only after the tab loads; the empty
        // panel must then be hidden.
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.getView().findViewById(R.id.empty_public_message_panel).getVisibility());
        ViewPager pager = (ViewPager) panel.findViewById(R.id.public_message_pager);
        assertEquals(1, pager.getAdapter().getCount());
        // The title view inside the pager is awaited before it is read.
        waitFor(() -> pager.findViewById(R.id.message_title) != null);
        assertEquals("新到荔枝", ((TextView) pager.findViewById(R.id.message_title)).getText().toString());
        assertEquals("今天到货，欢迎品尝", ((TextView) pager.findViewById(R.id.message_content)).getText().toString());
    }

    @Test
    public void showsTheFollowersCountOfTheShop() throws Exception {
        // Two accounts take turns: the customer logs in and follows the shop, and then the owner
        // logs in, so the tab shows the owner's shop with one follower.
        Store.Account customer = service.store.createAccount("13500000001");
        customer.password = DigestUtil.digest("secret");
        JSONObject shop = shop(service.store, service.store.createAccount("13600000003"), "老李干货店");
        // The owner's account was created inline, so its password is set by looking it up by
        // phone.
        service.store.byPhone.get("13600000003").password = DigestUtil.digest("secret");
        assertTrue(call(cb -> new UserAccountManager(new TaskController()).loginWithPassword("13500000001", "secret", cb)).success);
        int shopId = shop.getInt("entity_id");
        assertTrue(call(cb -> new EntityManager(new TaskController()).followEntity(shopId, cb)).success);
        assertTrue(call(cb -> new UserAccountManager(new TaskController()).loginWithPassword("13600000003", "secret", cb)).success);

        EntityInfoFragment tab = myBusinessTab();

        View review = tab.getView().findViewById(R.id.review_section);
        waitFor(() -> review.getVisibility() == View.VISIBLE);
        assertEquals("1", text(tab, R.id.followed_count_label));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.empty_review_section).getVisibility());
    }

    @Test
    public void commodityEditsReachTheServiceAndTheTabShowsTheReturnedList() throws Exception {
        JSONObject shop = signInWithShop("13600000004");
        int shopId = shop.getInt("entity_id");
        EntityInfoFragment tab = myBusinessTab();
        BaseActivity host = (BaseActivity) tab.getActivity();
        // A copy of the signed-in shop's commodities as AppState holds them; the ids of the three
        // items are kept as strings for the requests.
        ArrayList<CommodityImage> list = new ArrayList<CommodityImage>(AppState.getInstance().getEntity().getCommodityImages());
        String first = "" + list.get(0).getImg_Id();
        String second = "" + list.get(1).getImg_Id();
        String third = "" + list.get(2).getImg_Id();

        // What the commodity screens send: a new price, the new order, then a deletion.
        EntityManager manager = new EntityManager(new TaskController());
        // The edits run in order: the first item's price becomes 12.5, the order becomes third,
        // first, second, and then the second item is deleted.
        list.get(0).setPrice("12.5");
        assertTrue(call(cb -> manager.updateCommodity(shopId, list.get(0), cb)).success);
        assertTrue(call(cb -> manager.updateCommoditySeq(shopId, new ArrayList<String>(Arrays.asList(third, first, second)), cb)).success);
        assertTrue(call(cb -> manager.deleteCommodities(new ArrayList<String>(Arrays.asList(second)), cb)).success);
        // Removing the second item from third, first, second leaves third, then first, and the
        // first item keeps its new price.
        JSONArray stored = service.store.entities.get(shopId).getJSONArray("commodity_info");
        assertEquals(2, stored.length());
        assertEquals(third, "" + stored.getJSONObject(0).getInt("commodity_id"));
        assertEquals(first, "" + stored.getJSONObject(1).getInt("commodity_id"));
        assertEquals("12.5", stored.getJSONObject(1).getString("commodity_price"));

        // ... and the list it hands back to the tab.
        tab.getView().findViewById(R.id.see_all_commodity).performClick();
        // The see-all click starts the list screen for a result, with the shop id as an int extra.
        Intent opened = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(shopId, opened.getIntExtra("entity_id", 0));
        ArrayList<CommodityImage> edited = new ArrayList<CommodityImage>(Arrays.asList(list.get(2), list.get(0)));
        // Hands back two items, third and first; both the label and AppState must drop to 2.
        shadowOf(host).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("commodity_list", edited));

        assertEquals(host.getString(R.string.see_all, 2), text(tab, R.id.see_all_commodity));
        assertEquals(2, AppState.getInstance().getEntity().getCommodityImages().size());
    }

    @Test
    public void tellsWhenTheServiceRefusesACommodityDeletion() throws Exception {
        signInWithShop("13600000005");

        Done done = call(cb -> new EntityManager(new TaskController()).deleteCommodities(new ArrayList<String>(Arrays.asList("999")), cb));

        // Done keeps the refusal: success is false and the message is the service's.
        assertEquals(Boolean.FALSE, done.success);
        assertEquals("商品不存在", done.message);
    }

    @Test
    public void showsTheShopsVouchersAndBookingProducts() throws Exception {
        int shopId = signInWithShop("13600000006").getInt("entity_id");
        ShopPageEndpoints.ShopData data = ShopPageEndpoints.of(service.store);
        data.coupons.put(shopId, new JSONArray().put(new JSONObject().put("coupon_id", "31").put("coupon_name", "满100减20")
                .put("coupon_cost_price", "100").put("coupon_present_price", "80").put("coupon_status", 1)
                .put("coupon_images", new JSONArray())));
        // Times are in seconds: the booking runs from one day (86400 s) before now to three days
        // after, so it is current when the tab loads.
        long now = System.currentTimeMillis() / 1000;
        JSONObject booking = new JSONObject().put("product_id", "41").put("product_name", "中秋月饼预订").put("product_desc", "")
                .put("product_price", "88").put("product_gold", "0").put("product_amount", "50").put("product_purchased_amount", "3")
                .put("product_start_time", now - 86400).put("product_end_time", now + 3 * 86400).put("product_status", 1)
                .put("product_category_code", 1).put("product_keywords", "").put("product_is_book", 1).put("product_is_shipping", 0).put("product_images", new JSONArray())
                .put("product_delivery_charge", "0").put("product_delivery_charge_threshold", "0").put("product_note", "")
                .put("product_book_start_time", "09:00").put("product_book_end_time", "21:00")
                .put("product_receive_start_time", "10:00").put("product_receive_end_time", "22:00").put("product_receive_time_flag", 0).put("product_lon", 113.3).put("product_lat", 23.1);
        data.productDates.put(shopId, new JSONArray().put(booking));

        EntityInfoFragment tab = myBusinessTab();

        View coupons = tab.getView().findViewById(R.id.re_coupon);
        View bookings = tab.getView().findViewById(R.id.re_booking);
        waitFor(() -> coupons.getVisibility() == View.VISIBLE && bookings.getVisibility() == View.VISIBLE);
        assertEquals(1, ((ViewPager) coupons.findViewById(R.id.coupon_view_pager)).getAdapter().getCount());
        assertEquals(1, ((ViewPager) bookings.findViewById(R.id.booking_view_pager)).getAdapter().getCount());
        // With only vouchers and a booking product, the book service section must stay hidden.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.re_book_service).getVisibility());
    }
}
