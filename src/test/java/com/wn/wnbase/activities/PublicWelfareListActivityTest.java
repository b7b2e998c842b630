/*
 * Tests the public welfare project list, a project's detail page and the donation flow, all fed
 * from the welfare projects CommodityEndpoints keeps in the service's store. Projects are JSON
 * objects whose numbers are mostly strings. Screens are built with Robolectric and their loading
 * is polled with waitFor. The donation test checks that ordering one unit gives one unpaid trade
 * handed to CommonOrderPayActivity and raises the project's purchased amount in the store. The
 * last test covers an id the store does not have.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CommodityEndpoints;
import standin.Store;

/** The public welfare projects list and a project's detail page, opened from the list's row. */
@RunWith(RobolectricTestRunner.class)
public class PublicWelfareListActivityTest extends StandInSupport {

    private static ListView rows(PublicWelfareListActivity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
        // populateItems makes the ListView create child views for its adapter's items so
        // getChildAt works; rows calls it on every use so the children match the adapter's current
        // content.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void listsTheProjectsAndShowsOnesDetail() throws Exception {
        // Cleared first so the list holds exactly the two projects added below.
        CommodityEndpoints.welfares(service.store).clear();
        for (int i = 1; i <= 2; i++) {
            // The loop gives ids 901 and 902, with names and descriptions ending in 1 and 2.
            CommodityEndpoints.welfares(service.store).add(new JSONObject().put("product_id", "90" + i)
                    .put("product_name", "助学计划" + i).put("product_desc", "帮助山区儿童" + i).put("product_price", "10")
                    .put("product_purchased_amount", "3" + i).put("product_note", "每份10元").put("product_comment_count", "0")
                    .put("product_avg_stars", 0).put("product_images", new JSONArray()));
        }
        PublicWelfareListActivity activity = Robolectric.buildActivity(PublicWelfareListActivity.class).setup().get();

        // The adapter counts two rows besides the projects, so a count of 4 means both are loaded;
        // because child 2 is the second project, one extra row comes before them and one after.
        waitFor(() -> rows(activity).getAdapter().getCount() - 2 == 2);
        assertEquals("助学计划2", ((TextView) rows(activity).getChildAt(2).findViewById(R.id.title)).getText().toString());

        // Position 2 is project 902; its detail is opened with product_id as a string extra.
        shadowOf(rows(activity)).performItemClick(2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("902", opened.getStringExtra("product_id"));
        // The detail screen is built from the recorded Intent, so it loads the project by that id.
        PublicWelfareDetailActivity detail = Robolectric.buildActivity(PublicWelfareDetailActivity.class, opened).setup().get();
        waitFor(() -> detail.findViewById(R.id.product_name) != null);
        assertEquals("助学计划2", ((TextView) detail.findViewById(R.id.product_name)).getText().toString());
        assertEquals("每份10元", ((TextView) detail.findViewById(R.id.product_detail)).getText().toString());
    }

    @Test
    public void aDonationBecomesAnUnpaidTradeOnThePayScreen() throws Exception {
        Store.Account charity = ShopSetupLogIn.account(service, "13700002181");
        JSONObject shop = ShopSetupLogIn.shop(service, charity, "助学会", 100);
        // product_entity points at the charity's shop and owner account; price 1 and purchased
        // amount 0 let the effect of one order be checked exactly.
        JSONObject project = new JSONObject().put("product_id", "911")
                .put("product_name", "助学计划").put("product_desc", "帮助山区儿童").put("product_price", "1")
                .put("product_purchased_amount", "0").put("product_note", "每份1元").put("product_comment_count", "0")
                .put("product_avg_stars", 0).put("product_images", new JSONArray()).put("product_personal_amount", "0")
                .put("product_entity", new JSONObject().put("entity_id", "" + shop.getInt("entity_id"))
                        .put("entity_account_id", "" + charity.id));
        CommodityEndpoints.welfares(service.store).add(project);
        // A second account signs in to donate, so the donor is not the project's owner.
        ShopSetupLogIn.account(service, "13600002181");
        ShopSetupLogIn.logIn("13600002181");
        PublicWelfareDetailActivity detail = Robolectric.buildActivity(PublicWelfareDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PublicWelfareDetailActivity.class).putExtra("product_id", "911")).setup().get();
        waitFor(() -> detail.findViewById(R.id.pw_buy) != null);

        // pw_buy opens the order form, and submitting it creates the trade and starts the pay
        // screen.
        detail.findViewById(R.id.pw_buy).performClick();
        waitFor(() -> detail.findViewById(R.id.product_order_submit) != null);
        detail.findViewById(R.id.product_order_submit).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);

        Intent pay = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommonOrderPayActivity.class.getName(), pay.getComponent().getClassName());
        // 1.0 is price 1 times one unit, written as a double; one trade number means one unpaid
        // trade.
        assertEquals("1.0", pay.getStringExtra("key_total_cash"));
        assertEquals(1, pay.getStringArrayExtra("key_trade_no").length);
        // project is the same object held in the store, so its purchased amount moving from 0 to 1
        // shows the service recorded the order.
        assertEquals("1", project.getString("product_purchased_amount"));
    }

    @Test
    public void anUnknownProjectClosesTheDetailWithTheServicesMessage() throws Exception {
        PublicWelfareDetailActivity detail = Robolectric.buildActivity(PublicWelfareDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PublicWelfareDetailActivity.class).putExtra("product_id", "1")).setup().get();

        // No project in the store has id 1, so the detail finishes itself and shows the service's
        // error text as a toast.
        waitFor(() -> detail.isFinishing());
        assertEquals("项目不存在", ShadowToast.getTextOfLatestToast());
    }
}
