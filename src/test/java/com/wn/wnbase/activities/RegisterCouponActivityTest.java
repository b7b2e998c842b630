/*
 * Tests RegisterCouponActivity, where a shop owner confirms a customer's cash coupon. open puts
 * one cash message with id 1 into a new shop's public messages, gives the customer a name and a
 * served avatar, and logs the owner in. It then builds the screen with the extras for the
 * requested message id. The first test checks the loaded coupon, the avatar, the trade screen
 * started on confirm, and that a second confirm fails because the coupon is used. The second test
 * asks for id 99, which the store does not have.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import standin.ShopPageEndpoints;
import standin.Store;

/** Confirming a customer's coupon use, opened with the extras CaptureActivity passes for a scanned coupon code. */
@RunWith(RobolectricTestRunner.class)
public class RegisterCouponActivityTest extends StandInSupport {

    /**
     * Set by open so the test can compare the account id handed on to RegisterTradeActivity.
     */
    private Store.Account customer;

    /** A shop with a cash coupon message (id 1), its owner signed in, and the screen for the customer's coupon of this id. */
    private RegisterCouponActivity open(int messageId) throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13700002021");
        int shopId = ShopSetupLogIn.shop(service, owner, "老王水果店", 101).getInt("entity_id");
        List<JSONObject> messages = new ArrayList<JSONObject>();
        // message_content is a JSON string nested inside the message, the form in which the store
        // keeps it.
        messages.add(new JSONObject().put("id", "1").put("entity_id", shopId).put("message_type", "cash")
                .put("message_content", new JSONObject().put("title", "十元代金券").put("content", "满50元可用").toString()));
        ShopPageEndpoints.of(service.store).publicMessages.put(shopId, messages);
        customer = ShopSetupLogIn.account(service, "13700002022");
        // Name and avatar are set on the account after it is created, and user_name in the extras
        // is empty, so the shown name must come from the service.
        customer.userName = "张三";
        customer.avatarName = servedPicture("avatar/zhang.jpg");
        ShopSetupLogIn.logIn(owner.phone);
        Intent intent = new Intent().putExtra("message_id", messageId).putExtra("message_from", "public")
                .putExtra("message_type", "cash").putExtra("entity_id", shopId).putExtra("account_id", customer.id)
                .putExtra("user_name", "");
        return Robolectric.buildActivity(RegisterCouponActivity.class, intent).setup().get();
    }

    @Test
    public void theCouponIsShownAndItsUseRegisteredOnce() throws Exception {
        RegisterCouponActivity screen = open(1);
        TextView title = (TextView) screen.findViewById(R.id.coupon_title);
        TextView name = (TextView) screen.findViewById(R.id.user_name);
        // Title and name both fill asynchronously, so the wait needs both before anything is
        // checked.
        waitFor(() -> "十元代金券".equals(title.getText().toString()) && "张三".equals(name.getText().toString()));
        assertEquals("满50元可用", ((TextView) screen.findViewById(R.id.coupon_content)).getText().toString());

        // The customer's own picture, fetched by account from the image host.
        assertLoadedPicture(screen.getWindow().getDecorView(), R.id.avatar_image);
        assertOnScreen(screen.findViewById(R.id.btn_trade_ok));
        screen.findViewById(R.id.btn_trade_ok).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent trade = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterTradeActivity.class.getName(), trade.getComponent().getClassName());
        // The trade screen receives the customer's id and the name fetched from the service, not
        // the empty extra.
        assertEquals(customer.id, trade.getIntExtra("account_id", 0));
        assertEquals("张三", trade.getStringExtra("user_name"));

        // A second confirm asks the service to use the same coupon again; the toast joins
        // trade_failed with the service's message.
        screen.findViewById(R.id.btn_trade_ok).performClick();
        waitFor(() -> (screen.getString(R.string.trade_failed) + "优惠券已使用").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnknownCouponGetsTheServiceError() throws Exception {
        RegisterCouponActivity screen = open(99);
        // With id 99 the coupon load fails first; confirming still sends the request, and the
        // toast adds the service's message to trade_failed.
        waitFor(() -> screen.getString(R.string.load_cash_coupon_failure).equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.btn_trade_ok).performClick();
        waitFor(() -> (screen.getString(R.string.trade_failed) + "消息不存在").equals(ShadowToast.getTextOfLatestToast()));
    }
}
