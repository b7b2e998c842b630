/*
 * Both tests build a shop service through ReservationDetailsActivityTest's helpers and open its
 * detail screen. In the first, a second account logs in, and clicking buy must swap the screen's
 * page for the order form. In the second, no other account logs in, so the click must leave the
 * detail page in place and show the self-purchase toast.
 */
package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.activities.ReservationDetailsActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The reservation detail page's "buy": a customer gets the order form, the shop's owner is refused. */
@RunWith(RobolectricTestRunner.class)
public class ReservationDetialFragmentTest extends StandInSupport {

    @Test
    public void buyOpensTheOrderForm() throws Exception {
        int id = ReservationDetailsActivityTest.serviceOfShop(service, "13600001871", 0);
        ShopSetupLogIn.logIn(ShopSetupLogIn.account(service, "13600001872").phone);
        ReservationDetailsActivity activity = ReservationDetailsActivityTest.detailOf(id);

        ReservationDetailsActivityTest.page(activity).getView().findViewById(R.id.buy_immediately).performClick();

        waitFor(() -> ReservationDetailsActivityTest.page(activity) instanceof ReservationSubOrdFragment);
    }

    @Test
    public void theOwnerCannotOrderTheirOwnService() throws Exception {
        ReservationDetailsActivity activity = ReservationDetailsActivityTest.detailOf(
                ReservationDetailsActivityTest.serviceOfShop(service, "13600001873", 0));

        // The action icons and the buy button must be on screen before the click, so the refusal
        // is checked on a button the user could actually reach.
        for (int id : new int[] {R.id.sec_image, R.id.card_image, R.id.attention_image, R.id.dis_image, R.id.buy_immediately}) {
            assertOnScreen(ReservationDetailsActivityTest.page(activity).getView().findViewById(id));
        }
        ReservationDetailsActivityTest.page(activity).getView().findViewById(R.id.buy_immediately).performClick();

        assertEquals(activity.getString(R.string.order_purchase_invalid_self), ShadowToast.getTextOfLatestToast());
        // The page still being the detail fragment shows that the refusal replaced no page.
        assertTrue(ReservationDetailsActivityTest.page(activity) instanceof ReservationDetialFragment);
    }
}
