package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.util.DigestUtil;

import merchant.session.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** A merchant logs in with phone and password and goes on to the main tabs or to the shop set-up. */
@RunWith(RobolectricTestRunner.class)
public class MerchantLoginActivityTest extends StandInSupport {

    /**
     * The password is stored digested, as ShopSetupLogIn.account does, while the tests type the
     * plain "secret". A shop here carries only its id, its name and its owner's account id.
     */
    private Store.Account account(String phone, String shopName) throws Exception {
        Store.Account account = service.store.createAccount(phone);
        account.password = DigestUtil.digest("secret");
        if (shopName != null) {
            int id = service.store.newEntityId();
            service.store.entities.put(id, new JSONObject().put("entity_id", id).put("entity_name", shopName)
                    .put("entity_account_id", account.id));
            account.entityIds.add(id);
        }
        return account;
    }

    /**
     * Returns right after the click, without waiting; callers wait on the toast or the next
     * screen.
     */
    private MerchantLoginActivity logIn(String phone, String password) {
        MerchantLoginActivity login = Robolectric.buildActivity(MerchantLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.cell_phone_number_input)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.log_in_button).performClick();
        return login;
    }

    private Intent nextScreen(MerchantLoginActivity login) throws Exception {
        final Intent[] next = new Intent[1];
        // The intent is kept from inside the lambda because getNextStartedActivity removes it from
        // Robolectric's queue, so a second call would return null.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void aShopOwnerGoesOnToTheMainTabsWithTheShop() throws Exception {
        account("13700000001", "老王水果店");

        Intent next = nextScreen(logIn("13700000001", "secret"));

        assertEquals(MerchantMainTabActivity.class.getName(), next.getComponent().getClassName());
        // The session and shop are read from AppState, which the log-in reply fills.
        assertTrue(AppState.getInstance().hasLogined());
        assertEquals("老王水果店", AppState.getInstance().getEntity().getEntity_name());
    }

    @Test
    public void anAccountWithoutAShopGoesOnToTheShopSetUp() throws Exception {
        account("13700000002", null);

        Intent next = nextScreen(logIn("13700000002", "secret"));

        // With no shop entity, the log-in leads to the shop set-up screen instead of the main
        // tabs.
        assertEquals(MerchantShopInfoActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsShownAndTheScreenStays() throws Exception {
        account("13700000003", null);

        MerchantLoginActivity login = logIn("13700000003", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(login.getString(R.string.signing_failure) + "密码错误", ShadowToast.getTextOfLatestToast());
        // Null means nothing was started after the failed log-in.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
