package com.wn.merchant.activities;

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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

/** The shop's trade comments (TradeCommentListActivity's behaviour, opened as the shop page opens it): customers' comments from the service. */
@RunWith(RobolectricTestRunner.class)
public class MerchantTradeCommentListActivityTest extends StandInSupport {

    @Test
    public void theShopsCommentsAreListedUnderTheirTitle() throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, "13700001631");
        JSONObject shop = ShopSetupLogIn.shop(service, owner, "老王水果店", 101);
        Store.Account customer = ShopSetupLogIn.account(service, "13700001632");
        // The name set on the customer's store account is what the comment row shows as its
        // author.
        customer.userName = "张三";
        ShopSetupLogIn.logIn(customer.phone);
        // The comment is added under the customer's session; the owner logs back in only
        // afterwards to view the list.
        AppCall.run(l -> new TradeManager(new TaskController()).addComment(shop.optInt("entity_id"), 0, 4, "苹果很新鲜,送货也很快,下次还来买", l));
        ShopSetupLogIn.logIn(owner.phone);

        // The screen reads which shop to list from the entity_id extra.
        Intent intent = new Intent().putExtra("entity_id", shop.getInt("entity_id"));
        MerchantTradeCommentListActivity screen = Robolectric.buildActivity(MerchantTradeCommentListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.trade_comments_list)).getRefreshableView();
        // Four rows are expected for the one comment; the checks below find the title at position
        // 1 and the comment at position 2.
        waitFor(() -> list.getAdapter().getCount() == 4);

        // getView with a null convertView builds a fresh row, so its text can be read whether or
        // not the list laid it out.
        View title = list.getAdapter().getView(1, null, list);
        assertEquals(screen.getString(R.string.all_comments_title), ((TextView) title.findViewById(R.id.comment_list_title)).getText().toString());
        View comment = list.getAdapter().getView(2, null, list);
        assertEquals("苹果很新鲜,送货也很快,下次还来买", ((TextView) comment.findViewById(R.id.last_comment_content)).getText().toString());
        assertEquals("张三", ((TextView) comment.findViewById(R.id.last_comment_user_name)).getText().toString());
        // The shown comment's four medals stand with a picture.
        View shownComment = list.getChildAt(2 - list.getFirstVisiblePosition());
        for (int id : new int[] {R.id.medal_1, R.id.medal_2, R.id.medal_3, R.id.medal_4}) {
            assertOnScreen(shownComment.findViewById(id));
        }
    }
}
