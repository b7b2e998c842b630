package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.RegisterVerifySMSCodeFragment;
import com.wn.wnbase.util.DigestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

/** Sign-up: the form sends the phone, the SMS code verifies it, the account is made and logged in. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSignUpActivityTest extends StandInSupport {

    private MerchantSignUpActivity submitForm(String phone) {
        MerchantSignUpActivity signUp = Robolectric.buildActivity(MerchantSignUpActivity.class).setup().get();
        // The register fragment is found by its tag.
        Fragment form = signUp.getSupportFragmentManager().findFragmentByTag("register_fragment");
        // The empty phone and password say what they take.
        for (int id : new int[] {R.id.phone_number, R.id.password}) {
            assertOnScreen(form.getView().findViewById(id));
        }
        assertEquals("手机号码", ((EditText) form.getView().findViewById(R.id.phone_number)).getHint().toString());
        ((EditText) form.getView().findViewById(R.id.phone_number)).setText(phone);
        ((EditText) form.getView().findViewById(R.id.password)).setText("secret1");
        // The city arrives as an activity result with request code 3001, as a city picker would
        // return it, so no picker has to start.
        form.onActivityResult(3001, Activity.RESULT_OK, new Intent().putExtra("selected_name", "北京"));
        form.getView().findViewById(R.id.btn_signup).performClick();
        // Sign-up asks for confirmation first; the phone is sent only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return signUp;
    }

    @Test
    public void makesTheAccountFromTheSmsCodeAndGoesOnToTheShopSetUp() throws Exception {
        MerchantSignUpActivity signUp = submitForm("13600000001");
        // The verification fragment replaces the form in R.id.container once the service has
        // answered.
        waitFor(() -> signUp.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof RegisterVerifySMSCodeFragment);

        Fragment verify = signUp.getSupportFragmentManager().findFragmentById(R.id.container);
        ((EditText) verify.getView().findViewById(R.id.verify_code_input))
                .setText(service.store.smsCodes.get("13600000001"));
        shadowOf(signUp).clickMenuItem(R.id.action_done);

        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(signUp).getNextStartedActivity()) != null);
        // The new account has no shop yet, so the shop form opens next.
        assertEquals(MerchantShopInfoActivity.class.getName(), next[0].getComponent().getClassName());
        Store.Account account = service.store.byPhone.get("13600000001");
        // Only the digest of the password is stored.
        assertEquals(DigestUtil.digest("secret1"), account.password);
        // The city given through onActivityResult reaches the created account.
        assertEquals("北京", account.city);
    }

    @Test
    public void aPhoneThatHasAnAccountIsRefused() throws Exception {
        // The phone is registered beforehand, so the first step of sign-up is refused.
        service.store.createAccount("13600000002");

        submitForm("13600000002");
        // The dialog and its message are checked for null before the text is read, since another
        // dialog may be the latest while the reply is pending.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("已注册"));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
    }
}
