package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.VoucherEndpoints;

/** The shop's voucher list as the shop page opens it (entity_id): its vouchers with their pictures, stop one, open one. */
@RunWith(RobolectricTestRunner.class)
public class MerchantVouchersListActivityTest extends StandInSupport {

    @Test
    public void listsTheShopsVouchersAndStopsOne() throws Exception {
        String couponId = VoucherTestShop.voucher(service, "13600001711");
        // The list is opened for the shop that owns the coupon, so the coupon's own entity id is
        // used.
        int entityId = VoucherEndpoints.of(service.store).coupons.get(Integer.parseInt(couponId)).getInt("coupon_entity_id");
        // A served picture is set before the screen opens, so the first load already carries it.
        VoucherEndpoints.of(service.store).coupons.get(Integer.parseInt(couponId))
                .put("coupon_images", new JSONArray().put(servedPicture("v.jpg")));
        final MerchantVouchersListActivity list = Robolectric.buildActivity(MerchantVouchersListActivity.class,
                new Intent().putExtra("entity_id", entityId)).setup().get();
        // The adapter is filled asynchronously; a count of 1 means the shop's only voucher has
        // loaded.
        waitFor(() -> list.adapter.getCount() == 1);
        // The picture and the icons are checked on the list that is actually shown, not on a row
        // built apart from it.
        View shown = ((PullToRefreshListView) list.findViewById(R.id.vouchers_list)).getRefreshableView();
        assertLoadedPicture(shown, R.id.vouchers_image);
        for (int id : new int[] {R.id.voucher_monery, R.id.voucher_weibi, R.id.voucher_date_img}) {
            assertOnScreen(shown.findViewById(id));
        }

        // A fresh row is built from the adapter so its text and button match the adapter's current
        // data.
        View row = list.adapter.getView(0, null, new FrameLayout(list));
        assertEquals("五十元代金券", ((TextView) row.findViewById(R.id.vouchers_title)).getText().toString());
        assertEquals("停止", ((Button) row.findViewById(R.id.stop_vouchers)).getText().toString());

        // Tapping the content starts the detail screen, with the coupon id passed as a string.
        row.findViewById(R.id.vouchers_content).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(VouchersDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(couponId, detail.getStringExtra("coupon_id"));

        row.findViewById(R.id.stop_vouchers).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Stop asks for confirmation first; button2 of the dialog confirms it.
        confirm.findViewById(R.id.button2).performClick();
        waitFor(() -> VoucherEndpoints.of(service.store).coupons.get(Integer.parseInt(couponId)).getInt("coupon_status") == 0);
        waitFor(() -> list.adapter.getCoupon(0).getCoupon_status() == 0);
        // A newly built row reflects the stopped status, which the button now labels as stopped.
        row = list.adapter.getView(0, null, new FrameLayout(list));
        assertEquals("已停止", ((Button) row.findViewById(R.id.stop_vouchers)).getText().toString());
    }
}
