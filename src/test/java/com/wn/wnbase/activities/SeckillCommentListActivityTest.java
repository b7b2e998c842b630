package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.task.TaskController;
import merchant.session.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SeckillEndpoints;

/** A seckill product's "view evaluation" in the shop's order detail: the sale's comments from the service. */
@RunWith(RobolectricTestRunner.class)
public class SeckillCommentListActivityTest extends StandInSupport {

    @Test
    public void showsTheSalesComments() throws Exception {
        // This leaves the buyer logged in, which the comment call below relies on.
        String tradeNo = SeckillCommentCreateActivityTest.paidSeckillTrade(service, "13600001931", "13600001932");
        AppCall.run(l -> new TradeManager(new TaskController()).addSeckillComment(tradeNo, 4, "很甜", l));
        // The owner logs in only after commenting, since the list is read from the shop's side.
        ShopSetupLogIn.logIn("13600001931");

        // The sale id goes in as an int (7), matching the sale paidSeckillTrade created.
        Intent intent = new Intent().putExtra("entity_id", AppState.getInstance().getEntity().getEntity_id()).putExtra("seckill_comm_id", 7);
        SeckillCommentListActivity screen = Robolectric.buildActivity(SeckillCommentListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.trade_comments_list)).getRefreshableView();
        // 2 extra rows + 1 heading + 1 comment = 4 rows.
        waitFor(() -> list.getAdapter().getCount() == 4);

        // Position 1 is the heading and position 2 is the only comment.
        View title = list.getAdapter().getView(1, null, list);
        assertEquals("全部评价", ((TextView) title.findViewById(R.id.comment_list_title)).getText().toString());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("张三", ((TextView) row.findViewById(R.id.last_comment_user_name)).getText().toString());
        assertEquals("很甜", ((TextView) row.findViewById(R.id.last_comment_content)).getText().toString());
    }

    @Test
    public void eachPullUpAppendsTheNextPageOnce() throws Exception {
        ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, "13600001933"), "老王水果店", 101);
        ShopSetupLogIn.logIn("13600001933");
        // Forty-five comments for sale 8 with ascending ids, all stamped with the current time.
        for (int i = 1; i <= 45; i++) {
            SeckillEndpoints.of(service.store).comments.add(new JSONObject().put("account_id", 0).put("seckill_comment_id", String.valueOf(i))
                    .put("seckill_comm_id", "8").put("comment_star", "5").put("comment_content", "评价" + i)
                    .put("comment_useful_count", "0").put("comment_user_name", "张三")
                    .put("comment_create_date", String.valueOf(System.currentTimeMillis() / 1000)));
        }
        Intent intent = new Intent().putExtra("entity_id", AppState.getInstance().getEntity().getEntity_id()).putExtra("seckill_comm_id", 8);
        SeckillCommentListActivity screen = Robolectric.buildActivity(SeckillCommentListActivity.class, intent).setup().get();
        PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.trade_comments_list);
        ListView list = pull.getRefreshableView();
        // The first page holds twenty comments: 2 + 21 counts the two extra rows, the heading and
        // those twenty.
        waitFor(() -> list.getAdapter().getCount() == 2 + 21);

        // One heading, then the comments newest first, each once: 20, 20 and the last 5.
        screen.onRefresh(pull);
        waitFor(() -> list.getAdapter().getCount() > 2 + 21);
        // Asserting the exact count after the wait shows the second page was appended only once: 2
        // + 1 + 40 = 43.
        assertEquals(2 + 41, list.getAdapter().getCount());
        screen.onRefresh(pull);
        waitFor(() -> list.getAdapter().getCount() > 2 + 41);
        // The last page adds the remaining five: 2 + 1 + 45 = 48.
        assertEquals(2 + 46, list.getAdapter().getCount());
        View last = list.getAdapter().getView(46, null, list);
        // Position 46 is the last comment row and shows the first-seeded comment, the oldest.
        assertEquals("评价1", ((TextView) last.findViewById(R.id.last_comment_content)).getText().toString());
    }
}
