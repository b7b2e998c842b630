/*
 * Builds a voucher and its shop on the service, then opens VouchersDetailActivity with only the
 * coupon_id extra, the way the voucher list opens it, and reads the screen once the asynchronous
 * load has finished. The first test moves the shop a known distance from the device so the
 * distance text can be predicted. The second test passes an id the service never issued and waits
 * for the service's error toast.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.managers.LocationHelper;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A voucher's detail as the voucher list opens it (coupon_id): the voucher and its shop. */
@RunWith(RobolectricTestRunner.class)
public class VouchersDetailActivityTest extends StandInSupport {

    @Test
    public void showsTheVoucherAndItsShop() throws Exception {
        // VoucherTestShop.voucher returns the coupon id. The account with this phone owns the
        // shop, and the next line finds the shop through the account's first entity id.
        String couponId = VoucherTestShop.voucher(service, "13600001721");
        // The shop stands 0.01 degrees (1.1 km) north of the device.
        service.store.entities.get(service.store.byPhone.get("13600001721").entityIds.get(0)).put("entity_location", new JSONObject()
                .put("lat", LocationHelper.getInstance().getLatitude() + 0.01).put("lng", LocationHelper.getInstance().getLongitude()));
        final VouchersDetailActivity detail = Robolectric.buildActivity(VouchersDetailActivity.class,
                new Intent().putExtra("coupon_id", couponId)).setup().get();
        // The detail loads in the background, and getVouchers stays null until the reply arrives.
        // Reading the views before then would find them empty.
        waitFor(() -> detail.getVouchers() != null);

        assertEquals("五十元代金券", ((TextView) detail.findViewById(R.id.vouchers_name)).getText().toString());
        assertEquals("全场通用", ((TextView) detail.findViewById(R.id.vouchers_desc)).getText().toString());
        assertEquals("老王水果店", ((TextView) detail.findViewById(R.id.merchant_name)).getText().toString());
        // The distance is written with one decimal and a km suffix that has no space before it.
        assertEquals("1.1km", ((TextView) detail.findViewById(R.id.merchant_distance)).getText().toString());
        assertOnScreen(detail.findViewById(R.id.map_container));
    }

    @Test
    public void anUnknownVoucherShowsTheServicesError() throws Exception {
        Robolectric.buildActivity(VouchersDetailActivity.class, new Intent().putExtra("coupon_id", "999")).setup();
        // The id "999" was never issued by the service. The test passes only once the latest toast
        // carries the service's message for it.
        waitFor(() -> "代金券不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
