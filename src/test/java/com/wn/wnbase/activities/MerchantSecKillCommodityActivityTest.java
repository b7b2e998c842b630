package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.SeckillEndpoints;

/** The shop page's flash-sale entry: the shop's sales from the service with their countdown state, and stop, delete and copy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class MerchantSecKillCommodityActivityTest extends StandInSupport {

    private JSONObject shop;

    /** A sale of the shop in the service in the keys apiv1/seckill/create stores; buying hours are today's. */
    private JSONObject sale(String id, String name, String status, String from, String to) throws Exception {
        // The time is in whole seconds since the epoch. The sale's overall window runs from an
        // hour ago to a day ahead, so only the daily buying hours from and to decide whether a row
        // counts down to its start, counts down to its end, or shows as ended.
        long now = System.currentTimeMillis() / 1000;
        JSONObject sale = new JSONObject().put("seckill_comm_id", id).put("entity_id", shop.getInt("entity_id"))
                .put("seckill_comm_name", name).put("seckill_comm_status", status).put("seckill_comm_is_special_seckill", "0")
                .put("seckill_comm_cost_price", "50").put("seckill_comm_present_price", "19.9").put("seckill_comm_twice_price", "0")
                .put("seckill_comm_amount", "100").put("seckill_comm_purchased_amount", "30").put("seckill_comm_personal_amount", "2")
                .put("seckill_comm_start_time", String.valueOf(now - 3600)).put("seckill_comm_end_time", String.valueOf(now + 86400))
                .put("seckill_comm_purchase_start_time", from).put("seckill_comm_purchase_end_time", to)
                .put("seckill_comm_shipping", "0")
                .put("seckill_comm_images", new JSONArray().put(servedPicture(id + ".jpg")));
        SeckillEndpoints.of(service.store).seckills.add(sale);
        return sale;
    }

    private void logIn(String phone) throws Exception {
        // The shop is created under category 101 before the sign-in; its record is kept for open
        // and sale.
        shop = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王水果店", 101);
        ShopSetupLogIn.logIn(phone);
    }

    private MerchantSecKillCommodityActivity open() throws Exception {
        // Without entity_id in the intent the activity has no shop to load sales for; setup drives
        // the activity through create, start and resume.
        Intent intent = new Intent().putExtra("entity_id", shop.getInt("entity_id"));
        return Robolectric.buildActivity(MerchantSecKillCommodityActivity.class, intent).setup().get();
    }

    /** The list's row of the sale with this name (the list shows newest first). */
    private static View row(ListView list, String name) {
        // Only attached child views are searched, so a row must be laid out to be found; the tall
        // h4000dp screen leaves room for all four sales.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without the name view, such as list headers, give null here and are
            // skipped.
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.findout_seckill_commodity_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Null means no shown row has that name; the delete step waits for exactly this.
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSalesWithTheirStateAndStopsDeletesAndCopiesThem() throws Exception {
        logIn("13600001911");
        // Status 2 with all-day hours; the screen should show it as stopped whatever the hours
        // are.
        JSONObject stopped = sale("1", "香蕉", "2", "00:00", "23:59");
        // Status 1 with all-day buying hours, so it is inside its window and counts down to its
        // end.
        JSONObject running = sale("2", "苹果", "1", "00:00", "23:59");
        // Buying starts at 23:59, so it counts down to its start.
        sale("3", "橙子", "1", "23:59", "23:59");
        // The buying window from 00:00 to 00:00 is already over today, so it shows as ended.
        sale("4", "西瓜", "1", "00:00", "00:00");
        MerchantSecKillCommodityActivity screen = open();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.seckill_commodity_list)).getRefreshableView();
        // Sales load asynchronously, so the test waits until all four rows are attached before
        // reading them.
        waitFor(() -> row(list, "香蕉") != null && row(list, "苹果") != null && row(list, "橙子") != null && row(list, "西瓜") != null);
        // Without idling the main looper the countdown text would still be empty, because it is
        // filled on each tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the countdown ticks each second
        assertLoadedPicture(list, R.id.findout_seckill_commodity_image);

        // The text reads "time to end: 0 days"; only the prefix is checked, because the hours,
        // minutes and seconds depend on the clock.
        assertTrue(text(row(list, "苹果"), R.id.findout_seckill_commodity_timetobegin).startsWith("距结束还有0天"));
        assertTrue(text(row(list, "橙子"), R.id.findout_seckill_commodity_timetobegin).startsWith("距开始还有0天"));
        assertEquals("秒杀已结束", text(row(list, "西瓜"), R.id.findout_seckill_commodity_timetobegin));
        // A stopped sale shows "stopped" in place of any countdown.
        assertEquals("已停止", text(row(list, "香蕉"), R.id.findout_seckill_commodity_timetobegin));
        // The price comes from seckill_comm_present_price with a currency prefix: 19.9 becomes
        // 现价：￥19.9.
        assertEquals("现价：￥19.9", text(row(list, "苹果"), R.id.findout_seckill_commodity_current_price));

        row(list, "苹果").findViewById(R.id.stop_seckill).performClick();
        // Stop only asks first; button2 of the dialog confirms it and sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // When the stop succeeds, the row's stop button turns into an edit button.
        waitFor(() -> "修改".equals(text(row(list, "苹果"), R.id.stop_seckill)));
        assertEquals("2", running.getString("seckill_comm_status"));

        row(list, "香蕉").findViewById(R.id.del_seckill).performClick();
        // As with stop, delete acts only after the dialog's button2 is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // The deleted row leaves the list, which is when row returns null.
        waitFor(() -> row(list, "香蕉") == null);
        assertEquals("0", stopped.getString("seckill_comm_status"));

        row(list, "苹果").findViewById(R.id.copy_seckill).performClick();
        // Copy starts the sale editor directly, with no dialog, so the started intent is at hand
        // at once.
        Intent copy = shadowOf(screen).getNextStartedActivity();
        assertEquals(SecKillActivity.class.getName(), copy.getComponent().getClassName());
        // The func extra "copy" marks the editor's open as a copy of this sale.
        assertEquals("copy", copy.getStringExtra("func"));
    }
}
