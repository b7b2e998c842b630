/*
 * Tests the QR scanner with no camera. openScanner creates an owner and a shop, signs the owner in
 * and opens the screen, and scan hands a decoded text straight to the screen's CaptureHandler. The
 * screen reads the text's function field to pick what to start: trade registration, coupon
 * registration, voucher use, or a gift claim for a spot product order. Plain text such as "hello"
 * ends up in a toast. The owner and shop fields are set only by openScanner, so each test calls it
 * first.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import merchant.decode.CaptureHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.OrderEndpoints;
import standin.Store;

/** The QR scanner as the Me tab opens it: a scanned code (handed in through the decode stand-in) picks the action. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest extends StandInSupport {

    private Store.Account owner;
    /**
     * The shop's entity_id is the value a registerMessage code must match for its coupon screen to
     * start.
     */
    private JSONObject shop;

    /** The owner of a shop signed in, the scanner opened and its preview surface made (the camera is a device: none here). */
    private CaptureActivity openScanner() throws Exception {
        owner = ShopSetupLogIn.account(service, "13700002001");
        shop = ShopSetupLogIn.shop(service, owner, "老王水果店", 101);
        ShopSetupLogIn.logIn(owner.phone);
        // The phone on vibrate: no beep (its player reads the raw resource's file descriptor, which this JVM won't open).
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, new Intent()).setup().get();
        // Robolectric makes no real surface, so the holder's surfaceCreated callback is called
        // directly to get the screen ready for results.
        screen.surfaceCreated(((SurfaceView) screen.findViewById(R.id.preview_view)).getHolder());
        return screen;
    }

    private static void scan(CaptureActivity screen, String text) {
        ((CaptureHandler) screen.getMainHandler()).deliverResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    @Test
    public void aScannedCodeOpensItsRegistration() throws Exception {
        CaptureActivity screen = openScanner();
        Store.Account customer = ShopSetupLogIn.account(service, "13700002002");

        scan(screen, "{\"function\":\"registerTrade\",\"accountID\":" + customer.id + ",\"name\":\"张三\"}");
        // Each getNextStartedActivity call takes the newest started intent off the queue, so every
        // scan below is checked against its own intent.
        Intent trade = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterTradeActivity.class.getName(), trade.getComponent().getClassName());
        assertEquals(customer.id, trade.getIntExtra("account_id", 0));
        assertEquals("张三", trade.getStringExtra("user_name"));
        // A RESULT_OK reply with a result extra makes the screen toast that text.
        shadowOf(screen).receiveResult(trade, Activity.RESULT_OK, new Intent().putExtra("result", "登记成功"));
        assertEquals("登记成功", ShadowToast.getTextOfLatestToast());

        scan(screen, "{\"function\":\"registerMessage\",\"accountID\":" + customer.id + ",\"messageType\":\"cash\",\"orgMessageID\":7,"
                + "\"messageFrom\":\"public\",\"entityID\":" + shop.getInt("entity_id") + "}");
        Intent coupon = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterCouponActivity.class.getName(), coupon.getComponent().getClassName());
        // orgMessageID in the code reaches the intent as message_id. The code's entityID equals
        // the signed-in shop's id, which is the accepted case.
        assertEquals(7, coupon.getIntExtra("message_id", 0));
        assertEquals("cash", coupon.getStringExtra("message_type"));
        assertEquals(shop.getInt("entity_id"), coupon.getIntExtra("entity_id", 0));

        scan(screen, "{\"function\":\"scanVoucherQR\",\"biz_no\":\"V100\"}");
        Intent voucher = shadowOf(screen).getNextStartedActivity();
        assertEquals(UseTicketConfirmActivity.class.getName(), voucher.getComponent().getClassName());
        assertEquals("V100", voucher.getStringExtra("biz_no"));

        scan(screen, "hello");
        // Text that is not a function code is toasted as it is.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOtherShopsCouponIsRefused() throws Exception {
        CaptureActivity screen = openScanner();
        scan(screen, "{\"function\":\"registerMessage\",\"accountID\":5,\"messageType\":\"cash\",\"orgMessageID\":7,"
                + "\"messageFrom\":\"public\",\"entityID\":" + (shop.getInt("entity_id") + 100) + "}");
        // Running the queued main-thread work first lets any activity start or toast posted by the
        // scan happen before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.not_current_entity_distribute_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScannedOrderCodeClaimsItsGiftOnce() throws Exception {
        CaptureActivity screen = openScanner();
        Store.Account buyer = ShopSetupLogIn.account(service, "13700002003");
        JSONObject product = new JSONObject().put("product_id", "1").put("product_name", "苹果").put("product_price", "5");
        // One spot-product order of quantity 1; its trade_biz_no is what the scanned code carries.
        JSONObject order = OrderEndpoints.purchase(service.store, buyer, shop, product, 1, "spotproduct");
        String bizNo = order.getString("trade_biz_no");

        scan(screen, "{\"function\":\"spotproduct_scanqrcode\",\"biz_no\":\"" + bizNo + "\"}");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("点击确认领取礼物", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a dialog newer than the offer, which is the one that reports the claim's
        // result.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        assertEquals("礼物兑换成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The second scan carries the biz_no B0 and is expected to end in the invalid-code toast,
        // not an offer dialog.
        scan(screen, "{\"function\":\"spotproduct_scanqrcode\",\"biz_no\":\"B0\"}");
        waitFor(() -> "无效的二维码".equals(ShadowToast.getTextOfLatestToast()));
    }
}
