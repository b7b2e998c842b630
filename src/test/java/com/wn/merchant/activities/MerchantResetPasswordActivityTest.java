package com.wn.merchant.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.ResetPasswordFragment;
import com.wn.wnbase.fragments.ResetPasswordSMSCodeFragment;
import com.wn.wnbase.util.DigestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** Reset password: phone, SMS code, new password; the service keeps the new one. */
@RunWith(RobolectricTestRunner.class)
public class MerchantResetPasswordActivityTest extends StandInSupport {

    /**
     * Each step replaces the fragment in the content view, so the current step is whatever sits at
     * android.R.id.content; call this again after each transition instead of holding an earlier
     * result.
     */
    private Fragment current(MerchantResetPasswordActivity reset) {
        return reset.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private MerchantResetPasswordActivity askForCode(String phone) {
        MerchantResetPasswordActivity reset = Robolectric.buildActivity(MerchantResetPasswordActivity.class).setup().get();
        ((EditText) current(reset).getView().findViewById(R.id.reset_passord_phone_edittext)).setText(phone);
        shadowOf(reset).clickMenuItem(R.id.action_done);
        // Done first opens a confirmation dialog; the code request goes out only after its
        // positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return reset;
    }

    @Test
    public void setsTheNewPasswordAfterTheSmsCode() throws Exception {
        Store.Account account = service.store.createAccount("13500000001");
        // The account starts with a known digest, so the final check can pass only if the service
        // replaced it.
        account.password = DigestUtil.digest("old-secret");

        MerchantResetPasswordActivity reset = askForCode("13500000001");
        // The service replies asynchronously, so the test polls until the SMS-code fragment has
        // replaced the phone fragment before typing into it.
        waitFor(() -> current(reset) instanceof ResetPasswordSMSCodeFragment);
        ((EditText) current(reset).getView().findViewById(R.id.sms_code_input))
                .setText(service.store.smsCodes.get("13500000001"));
        shadowOf(reset).clickMenuItem(R.id.action_done);
        waitFor(() -> current(reset) instanceof ResetPasswordFragment);
        // The empty password fields say what they take.
        for (int id : new int[] {R.id.reset_password_edittext, R.id.reset_password_repeat_edittext}) {
            assertOnScreen(current(reset).getView().findViewById(id));
        }
        // The repeat field's hint is compared with a literal string, so a change to the layout's
        // hint text breaks this check.
        assertEquals("再次输入密码", ((EditText) current(reset).getView().findViewById(R.id.reset_password_repeat_edittext)).getHint().toString());
        ((EditText) current(reset).getView().findViewById(R.id.reset_password_edittext)).setText("new-secret");
        ((EditText) current(reset).getView().findViewById(R.id.reset_password_repeat_edittext)).setText("new-secret");
        shadowOf(reset).clickMenuItem(R.id.action_done);

        // A one-slot array lets the polling lambda keep the intent it found, since a lambda may
        // only capture effectively final locals; getNextStartedActivity consumes the intent, so it
        // must be kept on the first non-null read.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(reset).getNextStartedActivity()) != null);
        assertEquals(MerchantShopInfoActivity.class.getName(), next[0].getComponent().getClassName());
        // The store holds the digest rather than the plain text, so the expected value is digested
        // the same way.
        assertEquals(DigestUtil.digest("new-secret"), account.password);
    }

    @Test
    public void anUnknownPhoneGetsTheServicesError() throws Exception {
        MerchantResetPasswordActivity reset = askForCode("13500000009");
        // No account exists for this phone, so the service's rejection arrives later as a toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast is the failure string with the service's own message appended directly, with
        // no separator.
        assertEquals(reset.getString(R.string.reset_password_failure) + "账号不存在", ShadowToast.getTextOfLatestToast());
    }
}
