package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.MerchantShopInfoEditFragment;

import merchant.session.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

/** The Me tab's "my shop" opens the shop-info editor; saving changes the service's shop and the app's. */
@RunWith(RobolectricTestRunner.class)
public class MerchantShopUpdateActivityTest extends StandInSupport {

    private JSONObject shop;

    /**
     * The shop and the sign-in must exist before setup, because the activity reads the signed-in
     * shop when it is created.
     */
    private MerchantShopUpdateActivity openAsShopOwner(String phone) throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, phone);
        shop = ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn(phone);
        return Robolectric.buildActivity(MerchantShopUpdateActivity.class).setup().get();
    }

    private MerchantShopInfoEditFragment editor(MerchantShopUpdateActivity activity) {
        // The editor fragment is found by the tag the activity adds it under; done is handled
        // there.
        return (MerchantShopInfoEditFragment) activity.getSupportFragmentManager().findFragmentByTag("SHOP_UPDATE");
    }

    @Test
    public void showsTheShopAndSavesTheChanges() throws Exception {
        MerchantShopUpdateActivity activity = openAsShopOwner("13600000011");
        EditText name = (EditText) activity.findViewById(R.id.business_name_input);
        assertEquals("老王水果店", name.getText().toString());
        assertEquals("超市便利", ((TextView) activity.findViewById(R.id.category_id_label)).getText().toString());
        assertEquals("上海", ((TextView) activity.findViewById(R.id.auto_complete_city)).getText().toString());

        name.setText("老王鲜果");
        ((EditText) activity.findViewById(R.id.phone_number_input)).setText("021-7777");
        // The done menu item is sent straight to the fragment, as the toolbar would send it.
        editor(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // Finishing follows only a successful save, so this wait also waits for the network round
        // trip.
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("老王鲜果", shop.getString("entity_name"));
        assertEquals("021-7777", shop.getString("entity_phone_no"));
        // Each save raises the shop's version number; after one save it reads 2.
        assertEquals("2", shop.getString("entity_baseinfo_version_no"));
        // The app's in-memory shop takes the new name too, not only the service.
        assertEquals("老王鲜果", AppState.getInstance().getEntity().getEntity_name());
    }

    @Test
    public void aSaveTheServiceRefusesKeepsTheEditorOpen() throws Exception {
        MerchantShopUpdateActivity activity = openAsShopOwner("13600000014");
        service.store.entities.remove(shop.getInt("entity_id"));
        ((EditText) activity.findViewById(R.id.business_name_input)).setText("老王鲜果");
        editor(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // The progress dialog closes when the refused save returns, and only then is it certain
        // the activity did not finish.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void theEditorScrollsDownToTheCityAddressAndHomeDelivery() throws Exception {
        MerchantShopUpdateActivity activity = openAsShopOwner("13600000013");
        // All three fields near the bottom of the form must be reachable by scrolling.
        for (int id : new int[] {R.id.auto_complete_city, R.id.address_input, R.id.the_door_toggleButton}) {
            assertOnScreen(activity.findViewById(id));
        }
    }

    @Test
    public void aFixedShopWithoutAnAddressIsNotSaved() throws Exception {
        MerchantShopUpdateActivity activity = openAsShopOwner("13600000012");
        EditText address = (EditText) activity.findViewById(R.id.address_input);
        address.setText("");
        // Emptied, the address says what it takes, as do the other fields.
        assertOnScreen(address);
        // With its text empty, each field's hint shows what it expects.
        assertEquals("详细地址", address.getHint().toString());
        assertEquals("店铺名称", ((EditText) activity.findViewById(R.id.business_name_input)).getHint().toString());

        // The empty address is caught before any request is sent, so the alert is checked at once,
        // without waiting.
        editor(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        assertEquals(activity.getString(R.string.more_detail_address),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!activity.isFinishing());
        assertEquals("南京路1号", shop.getString("entity_address"));
    }
}
