/*
 * Covers the booking product list. openList creates a shop, signs in, creates one booking product
 * through BookManager.createBook inside AppCall.run, opens the list for that shop id and waits for
 * its single row. Stop and delete each open a confirm dialog whose button2 is clicked. Stop moves
 * the stored product to status 2 and relabels the button "修改"; delete empties both the list and
 * the store. Copy starts MerchantBookCreateActivity with the product and update false. A stop
 * attempted after signing in as another account shows "商品不存在" and leaves the product at status 1.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.BookManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.booking.BookingProductInfo;
import merchant.task.TaskController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShopPageEndpoints;

/** The shop page's booking entry lists the shop's booking products; stop, delete and copy reach the service. */
@RunWith(RobolectricTestRunner.class)
public class MerchantBookListActivityTest extends StandInSupport {

    /**
     * Entity id of the shop made by openList; product() uses it to read the service's store.
     */
    private int shopId;

    /** A signed-in owner whose shop has one booking product, created through the app's own call. */
    private MerchantBookListActivity openList(String phone) throws Exception {
        shopId = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王水果店", 101).getInt("entity_id");
        ShopSetupLogIn.logIn(phone);
        BookingProductInfo book = new BookingProductInfo();
        book.setProduct_name("中秋月饼预订");
        book.setProduct_desc("广式五仁");
        book.setProduct_price("88.00");
        book.setProduct_amount("50");
        book.setProduct_book_start_time("09:00");
        book.setProduct_book_end_time("12:00");
        book.setProduct_receive_start_time("12:00");
        book.setProduct_receive_end_time("17:00");
        book.setProduct_entity_id(shopId);
        book.setProduct_images(new String[] {servedPicture("book.jpg")});
        AppCall.run(l -> new BookManager(new TaskController()).createBook(book, l));
        MerchantBookListActivity list = Robolectric.buildActivity(MerchantBookListActivity.class,
                new Intent().putExtra("entity_id", shopId)).setup().get();
        // The list loads asynchronously, so openList returns only once the adapter holds the one
        // created row.
        waitFor(() -> rows(list).getCount() == 1);
        return list;
    }

    /**
     * The pull-to-refresh view wraps a ListView whose adapter is a HeaderViewListAdapter;
     * unwrapping it gives the row adapter, whose count leaves out header and footer views.
     */
    private static ListAdapter rows(MerchantBookListActivity list) {
        ListView view = (ListView) ((PullToRefreshListView) list.findViewById(R.id.reserve_list)).getRefreshableView();
        return ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
    }

    private static View row(MerchantBookListActivity list) {
        // Builds a fresh row view from the adapter on every call, with no convertView, so each
        // read reflects the adapter's current data.
        return rows(list).getView(0, null, null);
    }

    private static void confirm() {
        // Clicks button2 in the latest dialog, which is how these tests confirm a stop or delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
    }

    private JSONObject product() throws Exception {
        JSONArray products = ShopPageEndpoints.of(service.store).productDates.get(shopId);
        // Returns null when the shop's list is empty, which is how a deleted product shows.
        return products.length() == 0 ? null : products.getJSONObject(0);
    }

    @Test
    public void showsTheProductsAndStopsThenDeletesOne() throws Exception {
        MerchantBookListActivity list = openList("13600001811");
        assertLoadedPicture((ListView) ((PullToRefreshListView) list.findViewById(R.id.reserve_list))
                .getRefreshableView(), R.id.reserve_image);
        assertEquals("中秋月饼预订", ((TextView) row(list).findViewById(R.id.reserve_name)).getText().toString());
        assertEquals(View.GONE, row(list).findViewById(R.id.delete_book).getVisibility());

        row(list).findViewById(R.id.stop_book).performClick();
        confirm();
        // The stop request completes asynchronously; the relabelled button marks completion before
        // the stored status is checked.
        waitFor(() -> "修改".equals(((Button) row(list).findViewById(R.id.stop_book)).getText().toString()));
        assertEquals(2, product().getInt("product_status"));

        row(list).findViewById(R.id.delete_book).performClick();
        confirm();
        waitFor(() -> rows(list).getCount() == 0);
        assertEquals(null, product());
    }

    @Test
    public void copyOpensTheFormWithTheProduct() throws Exception {
        MerchantBookListActivity list = openList("13600001812");

        row(list).findViewById(R.id.copy_book).performClick();

        Intent form = shadowOf(list).getNextStartedActivity();
        assertEquals(MerchantBookCreateActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("中秋月饼预订", ((BookingProductInfo) form.getSerializableExtra("product")).getProduct_name());
        // update false marks the opened form as a copy, not an edit of the listed product.
        assertEquals(false, form.getBooleanExtra("update", false));
    }

    @Test
    public void aProductOfAnotherShopCannotBeStopped() throws Exception {
        MerchantBookListActivity list = openList("13600001813");
        // A second account is created and signed in, replacing the session while the list still
        // shows the first shop's product.
        ShopSetupLogIn.account(service, "13600001814");
        ShopSetupLogIn.logIn("13600001814");

        row(list).findViewById(R.id.stop_book).performClick();
        confirm();

        waitFor(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The refused stop leaves the product at its starting status 1.
        assertEquals(1, product().getInt("product_status"));
    }
}
