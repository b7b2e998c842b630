/*
 * Covers the reservable-service list. openList creates a shop, signs in, creates one service
 * through ReservationManager.createBooking inside AppCall.run with a chosen first-day time, opens
 * the list for the shop and waits for the one row. Take-down and delete each confirm through
 * button2 of the latest dialog. Take-down moves the stored service to status 2 and relabels
 * stop_content "修改"; delete empties both the list and the store. Copy starts
 * MerchantReservationCreateActivity with the service in the "product" extra. A service starting
 * now shows a countdown after one second of main-looper time.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.model.ProductInfo;
import merchant.task.TaskController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.ShopPageEndpoints;

/** The shop page's reservation entry lists the shop's reservable services; take-down, delete and copy reach the service. */
@RunWith(RobolectricTestRunner.class)
public class MerchantReservationListActivityTest extends StandInSupport {

    /**
     * Entity id of the shop made by openList; service() uses it to find the stored services.
     */
    private int shopId;

    /** A signed-in owner whose shop has one reservable service, created through the app's own call. */
    private MerchantReservationListActivity openList(String phone) throws Exception {
        // A start of 0 epoch seconds puts the first day far in the past, unlike the countdown
        // test, which uses the current time.
        return openList(phone, 0);
    }

    /** As above, with the service's first day at startsAt (epoch seconds). */
    private MerchantReservationListActivity openList(String phone, long startsAt) throws Exception {
        shopId = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王理发", 301).getInt("entity_id");
        ShopSetupLogIn.logIn(phone);
        ProductInfo product = new ProductInfo();
        product.setProduct_name("男士剪发");
        product.setProduct_price("25.00");
        product.setProduct_is_home_service(0);
        product.setBooking_service_start_time("13:00");
        product.setBooking_service_end_time("17:00");
        product.setProduct_entity_id(shopId);
        // Takes seconds, not milliseconds; the countdown test divides currentTimeMillis by 1000.
        product.setProduct_start_time(startsAt);
        product.setProduct_images(new String[] {servedPicture("product.jpg")});
        AppCall.run(l -> new ReservationManager(new TaskController()).createBooking(product, l));
        MerchantReservationListActivity list = Robolectric.buildActivity(MerchantReservationListActivity.class,
                new Intent().putExtra("entity_id", shopId)).setup().get();
        // The list loads asynchronously, so openList returns only once its one row is present.
        waitFor(() -> rows(list).getCount() == 1);
        return list;
    }

    private static ListAdapter rows(MerchantReservationListActivity list) {
        ListView view = (ListView) ((PullToRefreshListView) list.findViewById(R.id.reserve_list)).getRefreshableView();
        // Unwraps the HeaderViewListAdapter so the count covers only service rows, not header or
        // footer views.
        return ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
    }

    private static View row(MerchantReservationListActivity list) {
        // Builds a fresh row from the adapter with no convertView on every call, so it reflects
        // current data.
        return rows(list).getView(0, null, null);
    }

    /**
     * Java keeps method and field names apart, so service.store inside still reads the inherited
     * service field. Returns null when the shop's list is empty, as after a delete.
     */
    private JSONObject service() throws Exception {
        JSONArray services = ShopPageEndpoints.of(service.store).bookServices.get(shopId);
        return services.length() == 0 ? null : services.getJSONObject(0);
    }

    @Test
    public void showsTheServicesAndTakesDownThenDeletesOne() throws Exception {
        MerchantReservationListActivity list = openList("13600001831");
        assertLoadedPicture((ListView) ((PullToRefreshListView) list.findViewById(R.id.reserve_list))
                .getRefreshableView(), R.id.reserve_image);
        assertEquals("男士剪发", ((TextView) row(list).findViewById(R.id.reserve_name)).getText().toString());
        // The row joins the service start and end times into one range after a fixed label.
        assertEquals("服务起止时段: 13:00-17:00", ((TextView) row(list).findViewById(R.id.server_time)).getText().toString());
        // Not a home service: the row shows no home-service mark.
        assertNull(row(list).findViewById(R.id.reservation_delivery_tag));

        row(list).findViewById(R.id.stop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // The take-down completes asynchronously; the relabelled stop_content marks completion
        // before the stored status is checked.
        waitFor(() -> "修改".equals(((TextView) row(list).findViewById(R.id.stop_content)).getText().toString()));
        assertEquals(2, service().getInt("product_status"));

        row(list).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> rows(list).getCount() == 0);
        assertEquals(null, service());
    }

    @Test
    public void copyOpensTheFormWithTheService() throws Exception {
        MerchantReservationListActivity list = openList("13600001832");

        row(list).findViewById(R.id.copy).performClick();

        Intent form = shadowOf(list).getNextStartedActivity();
        assertEquals(MerchantReservationCreateActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("男士剪发", ((ProductInfo) form.getSerializableExtra("product")).getProduct_name());
    }

    @Test
    public void aServiceStartingTodayShowsItsCountdown() throws Exception {
        // Dividing by 1000 turns the current time into the epoch seconds the product's start time
        // takes, so the service starts today.
        MerchantReservationListActivity list = openList("13600001833", System.currentTimeMillis() / 1000);

        // Advances the main looper clock by one second, running any main-thread work posted for
        // that time, before the countdown is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ListView view = (ListView) ((PullToRefreshListView) list.findViewById(R.id.reserve_list)).getRefreshableView();
        // ListView.findViewById searches the list's attached child views, so this reads the row on
        // screen rather than a freshly built adapter view.
        String countdown = ((TextView) view.findViewById(R.id.reservation_end_time)).getText().toString();
        assertTrue(countdown, countdown.startsWith("距离预订"));
    }
}
