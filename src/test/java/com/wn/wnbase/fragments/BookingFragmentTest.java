/*
 * Creates a service shop and signs in as its owner, then creates a reservable home service through
 * ReservationManager. It takes the first BookingFragment card from the My Business tab's
 * book-service pager and checks the card's name, price, service hours and home-service tag.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.ReservationManager;

import merchant.model.ProductInfo;
import merchant.task.TaskController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A service shop's reservable service, created through the app's own call, as its card in the My Business tab's book-service pager. */
@RunWith(RobolectricTestRunner.class)
public class BookingFragmentTest extends StandInSupport {

    @Test
    public void theCardShowsTheService() throws Exception {
        int shopId = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, "13600001861"), "老王家政", 301).getInt("entity_id");
        ShopSetupLogIn.logIn("13600001861");
        ProductInfo product = new ProductInfo();
        product.setProduct_name("上门保洁");
        // The price is sent as "25" and the card shows it with two decimals, as "￥25.00".
        product.setProduct_price("25");
        // The end time is in epoch seconds, three days ahead (3 × 86400 = 259200 s), so it lies in
        // the future when the card is built.
        product.setProduct_end_time(System.currentTimeMillis() / 1000 + 3 * 86400);
        product.setProduct_is_home_service(1);
        product.setBooking_service_start_time("13:00");
        product.setBooking_service_end_time("17:00");
        product.setProduct_entity_id(shopId);
        AppCall.run(l -> new ReservationManager(new TaskController()).createBooking(product, l));

        // card() waits until every query the tab sent is answered and the pager has an adapter. It
        // then lays the pager out at 480×300 so its pages get views, and returns the first
        // BookingFragment found among the tab's child fragments.
        BookingFragment card = BookProductFragmentTest.card(EntityInfoFragmentTest.myBusinessTab(), R.id.book_service_pager, BookingFragment.class);

        View view = card.getView();
        assertEquals("上门保洁", ((TextView) view.findViewById(R.id.item_title)).getText().toString());
        assertEquals("￥25.00", ((TextView) view.findViewById(R.id.reservation_buy_price)).getText().toString());
        // The expected text comes from the same string resource filled with the start and end
        // times, so the check follows the resource's wording.
        assertEquals(card.getString(R.string.receiver_time, "13:00", "17:00"),
                ((TextView) view.findViewById(R.id.reservation_deliver_time)).getText().toString());
        // The service was created with product_is_home_service set to 1, and the card shows its
        // delivery tag for it.
        assertOnScreen(view.findViewById(R.id.reservation_delivery_tag));
    }
}
