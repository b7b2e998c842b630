/*
 * Tests RegisterTradeActivity, where a signed-in shop owner records a trade for a scanned
 * customer. open creates the owner and shop, logs in, and passes account_id and user_name as
 * extras. fill types amount, count and commodity and then clicks the done menu item, which
 * submits. Outcomes are checked in three places: the activity's result and finishing, the trades
 * list OrderEndpoints keeps in the store, and failure toasts.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.OrderEndpoints;
import standin.Store;

/** Registering a trade for the customer whose code was scanned, opened with the extras CaptureActivity passes. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTradeActivityTest extends StandInSupport {

    /**
     * accountId is passed through unchecked, so a test can give an id with no account, as 9999 is
     * in the failure test.
     */
    private RegisterTradeActivity open(int accountId) throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13700002011");
        ShopSetupLogIn.shop(service, owner, "老王水果店", 101);
        ShopSetupLogIn.logIn(owner.phone);
        Intent intent = new Intent().putExtra("account_id", accountId).putExtra("user_name", "张三");
        return Robolectric.buildActivity(RegisterTradeActivity.class, intent).setup().get();
    }

    private static void fill(RegisterTradeActivity screen, String amount, String count, String commodity) {
        ((EditText) screen.findViewById(R.id.trade_amount)).setText(amount);
        ((EditText) screen.findViewById(R.id.trade_count)).setText(count);
        ((EditText) screen.findViewById(R.id.trade_commodity)).setText(commodity);
        // The done item is what submits, so all three fields must be set before it is clicked.
        shadowOf(screen).clickMenuItem(R.id.action_done);
    }

    @Test
    public void theTradeReachesTheServiceAndReturnsItsResult() throws Exception {
        Store.Account customer = ShopSetupLogIn.account(service, "13700002012");
        RegisterTradeActivity screen = open(customer.id);
        assertEquals("张三", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        // The empty fields say what they take.
        for (int id : new int[] {R.id.trade_amount, R.id.trade_count, R.id.trade_commodity}) {
            assertOnScreen(screen.findViewById(id));
        }
        assertEquals("交易金额", ((EditText) screen.findViewById(R.id.trade_amount)).getHint().toString());

        fill(screen, "36", "3", "苹果");
        // On success the screen finishes with RESULT_OK and a result extra of
        // register_trade_success; trades.get(0) is the only trade, stored with the strings as
        // typed.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.register_trade_success), shadowOf(screen).getResultIntent().getStringExtra("result"));
        JSONObject trade = OrderEndpoints.of(service.store).trades.get(0);
        assertEquals(customer.id, trade.getInt("account_id"));
        assertEquals("36", trade.getString("trade_amount"));
        assertEquals("3", trade.getString("trade_count"));
        assertEquals("苹果", trade.getString("trade_commodity"));
    }

    @Test
    public void anUnknownCustomerGetsTheServiceError() throws Exception {
        // No account has id 9999, so the service refuses; the screen stays open and the toast is
        // the failure text followed by the service's message.
        RegisterTradeActivity screen = open(9999);
        fill(screen, "36", "3", "苹果");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.register_trade_failure) + "用户不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPriceThatIsNoNumberIsNotSent() throws Exception {
        Store.Account customer = ShopSetupLogIn.account(service, "13700002012");
        RegisterTradeActivity screen = open(customer.id);
        // abc is no number, so the screen stops before sending; the toast names the price field
        // and the store gets no trade. No waitFor is needed because the check runs within the
        // click.
        fill(screen, "abc", "3", "苹果");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(screen.getString(R.string.trade_price)));
        assertTrue(OrderEndpoints.of(service.store).trades.isEmpty());
    }
}
