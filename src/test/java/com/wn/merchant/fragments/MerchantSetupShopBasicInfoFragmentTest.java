/*
 * Drives the basic-info setup step as a logged-in merchant and checks what it writes into the shop
 * entity. A tap on the city label opens the city picker, and the picker's answer replaces the
 * city. validateAndCollect is then called after each edit. It returns an error text while a fixed
 * shop has no address, and null once the input is complete. Turning on the mobile-shop switch
 * hides the address block and clears the address.
 */
package com.wn.merchant.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.ShopSetupStepHost;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.SelectionCityActivity;

import merchant.catalog2.MerchantEntity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wizard step "basic info": name, city from the country's city list, fixed address or mobile shop. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSetupShopBasicInfoFragmentTest extends StandInSupport {

    @Test
    public void collectsNameCityAndAddressOrAMobileShop() throws Exception {
        // The account must exist with the service before logIn can sign in with its phone number.
        ShopSetupLogIn.account(service, "13600000031");
        ShopSetupLogIn.logIn("13600000031");
        MerchantEntity2 entity = new MerchantEntity2();
        // A value of 1 opens the step as a fixed-address shop, so the address is required.
        entity.setEntity_is_fixed(1);
        MerchantSetupShopBasicInfoFragment step = MerchantSetupShopBasicInfoFragment.newInstance(entity);
        BaseActivity host = ShopSetupStepHost.host(step);

        // The city starts as the account's and is picked from the account country's list.
        TextView city = (TextView) host.findViewById(R.id.auto_complete_city);
        assertEquals("上海", city.getText().toString());
        city.performClick();
        // The picker is started for a result, so it is read from that queue and answered below
        // with receiveResult on the same intent.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(SelectionCityActivity.class.getName(), pick.getComponent().getClassName());
        // The whole city list reaches the picker as a string array under name_array, and five
        // entries are expected.
        assertEquals(5, pick.getStringArrayExtra("name_array").length);
        // The picked name comes back under selected_name and becomes the step's city.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_name", "杭州"));

        // The empty name and address say what they take.
        for (int id : new int[] {R.id.name_input, R.id.address_input}) {
            assertOnScreen(host.findViewById(id));
        }
        assertEquals("店铺名称", ((EditText) host.findViewById(R.id.name_input)).getHint().toString());
        ((EditText) host.findViewById(R.id.name_input)).setText("阿芳水果");
        // With the name filled in but the address empty, validateAndCollect returns the
        // fill-address message, not null.
        assertEquals(host.getString(R.string.error_fill_address), step.validateAndCollect());
        ((EditText) host.findViewById(R.id.address_input)).setText("西湖路2号");
        // Null means the input is valid, and only then do the city and address land on the entity.
        assertNull(step.validateAndCollect());
        assertEquals("杭州", step.getEntityInfo().getEntity_city());
        assertEquals("西湖路2号", step.getEntityInfo().getEntity_address());

        // A mobile shop has no address.
        ((ToggleButton) host.findViewById(R.id.mobile_shop_switch)).setChecked(true);
        assertEquals(View.INVISIBLE, host.findViewById(R.id.detail_address).getVisibility());
        assertNull(step.validateAndCollect());
        // A value of 0 marks the shop as mobile, and the address typed earlier is replaced by an
        // empty string.
        assertEquals(0, step.getEntityInfo().isEntity_is_fixed());
        assertEquals("", step.getEntityInfo().getEntity_address());
    }
}
