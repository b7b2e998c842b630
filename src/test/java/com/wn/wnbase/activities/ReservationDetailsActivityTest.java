/*
 * Tests ReservationDetailsActivity, which loads a reservable service by reservation_id and then
 * shows a ReservationDetialFragment in the content area. serviceOfShop creates an owner, a shop
 * and a service through ReservationManager.createBooking; it is public so other tests can build
 * the same service. detailOf opens the screen and waits until the fragment has a view. The tests
 * check the shown fields, including the distance from the device, and that an unknown id leaves no
 * fragment and shows the service's error.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.fragments.ReservationDetialFragment;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.ReservationManager;

import merchant.model.ProductInfo;
import merchant.response2.ProductUpdateResponse;
import merchant.task.TaskController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;
import standin.Store;

/** A shop's reservable service opened by id, as the booking card and the hot-product row open it. */
@RunWith(RobolectricTestRunner.class)
public class ReservationDetailsActivityTest extends StandInSupport {

    /** The owner's service 上门保洁 at 25 yuan (bookable all day), created through the app's own call; the id. */
    public static int serviceOfShop(ServiceStandIn service, String ownerPhone, int homeService) throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, ownerPhone);
        int shopId = ShopSetupLogIn.shop(service, owner, "老王家政", 301).getInt("entity_id");
        ShopSetupLogIn.logIn(ownerPhone);
        ProductInfo product = new ProductInfo();
        product.setProduct_name("上门保洁");
        product.setProduct_desc("两小时深度保洁");
        product.setProduct_note("请提前一天预约");
        product.setProduct_price("25");
        // Times are Unix seconds, running from one day (86400 s) before now to three days after,
        // so the service is current whenever the test runs.
        product.setProduct_start_time(System.currentTimeMillis() / 1000 - 86400);
        product.setProduct_end_time(System.currentTimeMillis() / 1000 + 3 * 86400);
        // Booking is open from 00:00 to 23:59, so booking works at any time of day the test runs;
        // service hours are 13:00 to 17:00.
        product.setBooking_start_time("00:00");
        product.setBooking_end_time("23:59");
        product.setBooking_service_start_time("13:00");
        product.setBooking_service_end_time("17:00");
        // homeService is passed through; 0 gives the in-store mode the first test expects.
        product.setProduct_is_home_service(homeService);
        product.setProduct_entity_id(shopId);
        // AppCall.run returns the listener's response; the created id comes back as a string and
        // is parsed.
        ProductUpdateResponse created = (ProductUpdateResponse) AppCall.run(l -> new ReservationManager(new TaskController()).createBooking(product, l));
        return Integer.parseInt(created.product_id);
    }

    /** The detail screen opened as the booking card opens it, once its detail page shows. */
    public static ReservationDetailsActivity detailOf(int id) throws Exception {
        ReservationDetailsActivity activity = open(id);
        // The fragment is added only after loading, so the wait needs both the fragment type and
        // its created view.
        waitFor(() -> page(activity) instanceof ReservationDetialFragment && page(activity).getView() != null);
        return activity;
    }

    private static ReservationDetailsActivity open(int id) {
        return Robolectric.buildActivity(ReservationDetailsActivity.class, new Intent().putExtra("reservation_id", id)).setup().get();
    }

    public static Fragment page(ReservationDetailsActivity activity) {
        // The fragment sits in android.R.id.content, the activity's root container.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void showsTheServiceOpenedByItsId() throws Exception {
        int id = serviceOfShop(service, "13600001841", 0);
        // A second account signs in, so a customer sees the detail rather than its owner.
        ShopSetupLogIn.logIn(ShopSetupLogIn.account(service, "13600001842").phone);
        // The shop stands 0.01 degrees (1.1 km) north of the device.
        service.store.entities.get(service.store.byPhone.get("13600001841").entityIds.get(0)).put("entity_location", new JSONObject()
                .put("lat", LocationHelper.getInstance().getLatitude() + 0.01).put("lng", LocationHelper.getInstance().getLongitude()));

        ReservationDetailsActivity activity = detailOf(id);

        View detail = page(activity).getView();
        assertEquals("上门保洁", ((TextView) detail.findViewById(R.id.reservation_name)).getText().toString());
        // Price 25 is shown with the yuan sign and two decimals.
        assertEquals("￥25.00", ((TextView) detail.findViewById(R.id.purchase_reservation_price)).getText().toString());
        assertEquals("老王家政", ((TextView) detail.findViewById(R.id.item_title)).getText().toString());
        assertEquals("服务方式：到店服务", ((TextView) detail.findViewById(R.id.distribution_mode)).getText().toString());
        // 0.01 degrees of latitude is about 1.11 km, shown with one decimal as 1.1km.
        assertEquals("1.1km", ((TextView) detail.findViewById(R.id.distance_tv)).getText().toString());
    }

    @Test
    public void anUnknownServiceShowsTheServicesError() throws Exception {
        ReservationDetailsActivity activity = open(999);

        waitFor(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A failed load adds no fragment.
        assertEquals(null, page(activity));
    }
}
