/*
 * Checks the detail-info step, which fills its form from the shop entity and writes edits back
 * when collectFormData runs. The first test prefills a description, edits intro, phone and
 * delivery, and checks the entity and labels after one collect. The second test turns on home
 * delivery and checks that the step scrolls so the delivery terms come into view.
 */
package com.wn.merchant.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.ShopSetupStepHost;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.BaseActivity;

import merchant.catalog2.MerchantEntity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wizard step "detail info": intro, hours, phone and home delivery go into the shop being set up. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSetupShopDetailInfoFragmentTest extends StandInSupport {

    @Test
    public void collectsIntroPhoneAndDelivery() throws Exception {
        ShopSetupLogIn.account(service, "13600000051");
        ShopSetupLogIn.logIn("13600000051");
        MerchantEntity2 entity = new MerchantEntity2();
        // A description set before hosting should show up prefilled in the intro field.
        entity.setEntity_desc("老店");
        MerchantSetupShopDetailInfoFragment step = MerchantSetupShopDetailInfoFragment.newInstance(entity);
        BaseActivity host = ShopSetupStepHost.host(step);
        assertEquals("老店", ((EditText) host.findViewById(R.id.business_intro_fill)).getText().toString());
        // The home-delivery block is GONE until the door toggle is on, so it takes no space at
        // first.
        assertEquals(View.GONE, host.findViewById(R.id.home_delivery).getVisibility());
        // The empty phone and hours say what they take.
        for (int id : new int[] {R.id.phone_number_input, R.id.business_hour_input}) {
            assertOnScreen(host.findViewById(id));
        }
        assertEquals("服务电话", ((EditText) host.findViewById(R.id.phone_number_input)).getHint().toString());

        ((EditText) host.findViewById(R.id.business_intro_fill)).setText("新鲜水果");
        ((EditText) host.findViewById(R.id.phone_number_input)).setText("021-8888");
        ((ToggleButton) host.findViewById(R.id.the_door_toggleButton)).setChecked(true);
        // The charge field only matters once delivery is on, so the toggle is set before the
        // charge is typed.
        EditText charge = (EditText) host.findViewById(R.id.destribution_charge);
        charge.setText("3.25");
        // Nothing is written to the entity until collectFormData reads the form.
        step.collectFormData();

        assertEquals(View.VISIBLE, host.findViewById(R.id.home_delivery).getVisibility());
        // After the four-character intro is typed, the count label reads 196, which is the room
        // left out of 200.
        assertEquals(host.getString(R.string.word_count_text, 196),
                ((TextView) host.findViewById(R.id.business_intro_fill_char_count)).getText().toString());
        MerchantEntity2 collected = step.getEntityInfo();
        assertEquals("新鲜水果", collected.getEntity_desc());
        assertEquals("021-8888", collected.getEntity_phone_no());
        assertEquals(1, collected.getEntity_is_service());
        // The charge is kept to one decimal place, so 3.25 is stored as 3.2 rather than 3.3.
        assertEquals("3.2", collected.getEntity_delivery_charge());
        // No range was chosen, so the delivery range takes the first entry of action_findout_list.
        assertEquals(host.getResources().getStringArray(R.array.action_findout_list)[0], collected.getEntity_delivery_range());
    }

    @Test
    public void theStepScrollsDownToHomeDeliveryAndItsTerms() throws Exception {
        MerchantEntity2 entity = new MerchantEntity2();
        // A threshold set beforehand gives the free-delivery field a value to show once delivery
        // opens.
        entity.setEntity_delivery_charge_threshold("50");
        BaseActivity host = ShopSetupStepHost.host(MerchantSetupShopDetailInfoFragment.newInstance(entity));
        assertOnScreen(host.findViewById(R.id.the_door_toggleButton));
        host.findViewById(R.id.the_door_toggleButton).performClick();
        // The scroll to the delivery block is posted to the main looper, so the looper must run
        // before anything is checked on screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertOnScreen(host.findViewById(R.id.free_distribution_amount));
        assertOnScreen(host.findViewById(R.id.destribution_charge));
        assertEquals("配送费", ((TextView) host.findViewById(R.id.destribution_charge)).getHint().toString());
    }
}
