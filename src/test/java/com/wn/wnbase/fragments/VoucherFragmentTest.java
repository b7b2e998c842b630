/*
 * Creates a voucher for a shop and reads the owning shop's id from the service store's coupon
 * table. It fetches that shop's coupon list through VouchersManager, with AppCall.run handing back
 * the listener's response. The first coupon becomes a card through newInstance and is attached
 * with commitNow. The card is then checked for its title and remaining count, and for visible
 * price, coin and date views.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.VoucherTestShop;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.VouchersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import merchant.response4.CouponListResponse;
import merchant.task.TaskController;
import standin.VoucherEndpoints;

/** One voucher card of the shop page's voucher pager, made as the pager's adapter makes it (newInstance). */
@RunWith(RobolectricTestRunner.class)
public class VoucherFragmentTest extends StandInSupport {

    @Test
    public void showsAVoucherOfTheShopsList() throws Exception {
        String couponId = VoucherTestShop.voucher(service, "13600001791");
        // couponId is the numeric key of the coupon table, so it is parsed to look up the coupon's
        // shop.
        final int entityId = VoucherEndpoints.of(service.store).coupons.get(Integer.parseInt(couponId)).getInt("coupon_entity_id");
        CouponListResponse list = (CouponListResponse) AppCall.run(
                l -> new VouchersManager(new TaskController()).queryCoupons(entityId, 0, 20, l));

        EntityInfoFragmentTest.Host host = Robolectric.buildActivity(EntityInfoFragmentTest.Host.class).setup().get();
        VoucherFragment card = VoucherFragment.newInstance(list.coupons[0]);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();

        assertEquals("五十元代金券", ((TextView) card.getView().findViewById(R.id.item_title)).getText().toString());
        assertEquals("50件剩余", ((TextView) card.getView().findViewById(R.id.voucher_sell)).getText().toString());
        for (int id : new int[] {R.id.voucher_monery, R.id.voucher_weibi, R.id.voucher_date_img}) {
            assertOnScreen(card.getView().findViewById(id));
        }
    }
}
