package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.SecKillManager;

import merchant.comment.TradeDeadlineResponse;
import merchant.task.TaskController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PayEndpoints;
import standin.SeckillEndpoints;
import standin.ServiceStandIn;
import standin.Store;

/** The order detail's comment button opens this form with the trade number; publishing adds the comment to the service. */
@RunWith(RobolectricTestRunner.class)
public class SeckillCommentCreateActivityTest extends StandInSupport {

    /**
     * A running sale of the owner's shop (in the keys apiv1/seckill/create stores) that the buyer
     * "张三" bought through the app's own purchase call and paid; the buyer stays logged in. The trade number.
     */
    static String paidSeckillTrade(ServiceStandIn service, String ownerPhone, String buyerPhone) throws Exception {
        // The owner's shop supplies the entity and account ids that the purchase call needs.
        JSONObject shop = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, ownerPhone), "老王水果店", 101);
        long now = System.currentTimeMillis() / 1000;
        // Sale id 7 started an hour ago and ends a day from now, so it is running when bought; its
        // times are strings of epoch seconds.
        SeckillEndpoints.of(service.store).seckills.add(new JSONObject().put("seckill_comm_id", "7").put("entity_id", shop.getInt("entity_id"))
                .put("seckill_comm_name", "苹果").put("seckill_comm_status", "1").put("seckill_comm_present_price", "19.9")
                .put("seckill_comm_amount", "100").put("seckill_comm_purchased_amount", "0").put("seckill_comm_personal_amount", "2")
                .put("seckill_comm_start_time", String.valueOf(now - 3600)).put("seckill_comm_end_time", String.valueOf(now + 86400))
                .put("seckill_comm_images", new JSONArray()));
        Store.Account buyer = ShopSetupLogIn.account(service, buyerPhone);
        // The buyer's display name is set here so that comment lists have a name to show.
        buyer.userName = "张三";
        ShopSetupLogIn.logIn(buyerPhone);
        // AppCall.run hands the listener to the manager and returns the reply delivered to it,
        // here a TradeDeadlineResponse carrying the trade number.
        Object reply = AppCall.run(l -> new SecKillManager(new TaskController()).purchaseSeckill("7", shop.optString("entity_id"),
                shop.optString("account_id"), "1", "0", l));
        String tradeNo = ((TradeDeadlineResponse) reply).getTrade_no();
        PayEndpoints.ORDERS.get(tradeNo).paid = true;
        return tradeNo;
    }

    private SeckillCommentCreateActivity open(String tradeNo) {
        return Robolectric.buildActivity(SeckillCommentCreateActivity.class, new Intent().putExtra("trade_no", tradeNo)).setup().get();
    }

    @Test
    public void publishingAddsTheCommentToTheService() throws Exception {
        SeckillCommentCreateActivity form = open(paidSeckillTrade(service, "13600001921", "13600001922"));
        // The fourth star button sets the rating that is stored as 4.
        form.findViewById(R.id.start_button_4).performClick();
        ((EditText) form.findViewById(R.id.comment_content)).setText("很甜");
        form.findViewById(R.id.publish_comment_button).performClick();

        // Publishing replies asynchronously; the test waits for the success dialog, and its
        // button2 closes the form.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject comment = SeckillEndpoints.of(service.store).comments.get(0);
        assertEquals("4", comment.getString("comment_star"));
        assertEquals("很甜", comment.getString("comment_content"));
        assertEquals("7", comment.getString("seckill_comm_id"));
    }

    @Test
    public void aCommentOnAnotherTradeIsRefusedByTheService() throws Exception {
        paidSeckillTrade(service, "13600001923", "13600001924");
        // T0 is not the trade the purchase created, so the service has no such order; the paid
        // trade still exists, so only the number differs.
        SeckillCommentCreateActivity form = open("T0");
        form.findViewById(R.id.start_button_5).performClick();
        ((EditText) form.findViewById(R.id.comment_content)).setText("很甜");
        form.findViewById(R.id.publish_comment_button).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the form's failure text with the service's own message.
        assertEquals("发表秒杀评价失败订单不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(SeckillEndpoints.of(service.store).comments.isEmpty());
    }
}
