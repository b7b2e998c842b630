/*
 * Checks that tapping a business-type button in the setup step marks that button and sets the type
 * on the shop entity. The entity reaches the step through arguments under entityInfo, so the
 * assertions read the test's own object. Each of the three buttons is tapped in turn, and each
 * mark is checked to be on screen.
 */
package com.wn.merchant.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.ShopSetupStepHost;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.BaseActivity;

import merchant.catalog2.MerchantEntity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wizard step "business type": the tapped type is marked and set on the shop being set up. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSetupShopBusinessTypeFragmentTest extends StandInSupport {

    @Test
    public void theTappedTypeIsMarkedAndSetOnTheShop() throws Exception {
        ShopSetupLogIn.account(service, "13600000041");
        ShopSetupLogIn.logIn("13600000041");
        MerchantEntity2 entity = new MerchantEntity2();
        // The step is built with a plain constructor and setArguments, so it depends on the
        // entityInfo key being set before it is hosted.
        MerchantSetupShopBusinessTypeFragment step = new MerchantSetupShopBusinessTypeFragment();
        Bundle args = new Bundle();
        args.putSerializable("entityInfo", entity);
        step.setArguments(args);
        BaseActivity host = ShopSetupStepHost.host(step);

        host.findViewById(R.id.btn_interest_group).performClick();

        // Only the tapped button's mark turns VISIBLE, and the merchant mark stays INVISIBLE.
        assertEquals(View.VISIBLE, host.findViewById(R.id.group_check).getVisibility());
        assertEquals(View.INVISIBLE, host.findViewById(R.id.merchant_check).getVisibility());
        // The group button sets type 200 on the entity straight away, with no separate collect
        // call.
        assertEquals(200, entity.getEntity_type());
        assertOnScreen(host.findViewById(R.id.group_check));
        host.findViewById(R.id.btn_activity).performClick();
        assertOnScreen(host.findViewById(R.id.activity_check));
        host.findViewById(R.id.btn_merchant).performClick();
        assertOnScreen(host.findViewById(R.id.merchant_check));
    }
}
