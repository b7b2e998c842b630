package com.wn.wnbase.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.BookManager;
import com.wn.wnbase.managers.HttpDataManager;

import merchant.booking.BookingProductInfo;
import merchant.task.TaskController;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shop's booking product, created through the app's own call, as its card in the My Business tab's booking pager. */
@RunWith(RobolectricTestRunner.class)
public class BookProductFragmentTest extends StandInSupport {

    /** Whether the tab's query manager has every request it sent answered. */
    private static boolean answered(EntityInfoFragment tab) throws Exception {
        Field manager = EntityInfoFragment.class.getDeclaredField("promotionDataManager");
        Field requests = HttpDataManager.class.getDeclaredField("requests");
        manager.setAccessible(true);
        requests.setAccessible(true);
        Map<?, ?> open = (Map<?, ?>) requests.get(manager.get(tab));
        synchronized (open) {
            return open.isEmpty();
        }
    }

    /** The first page fragment of this class that the tab's pagers made, once there is one. */
    static <T extends Fragment> T card(EntityInfoFragment tab, int pagerId, Class<T> type) throws Exception {
        ViewPager pager = (ViewPager) tab.getView().findViewById(pagerId);
        // Each answer to the pager queries (sent at creation and again at start) sets a new
        // adapter: the card is taken once all are in.
        waitFor(() -> answered(tab) && pager.getAdapter() != null);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 300);
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    @Test
    public void theCardShowsTheBookingProduct() throws Exception {
        int shopId = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, "13600001851"), "老王水果店", 101).getInt("entity_id");
        ShopSetupLogIn.logIn("13600001851");
        BookingProductInfo book = new BookingProductInfo();
        book.setProduct_name("中秋月饼预订");
        book.setProduct_price("88.00");
        book.setProduct_amount("50");
        book.setProduct_end_time(System.currentTimeMillis() / 1000 + 3 * 86400);
        book.setProduct_receive_start_time("12:00");
        book.setProduct_receive_end_time("17:00");
        book.setProduct_entity_id(shopId);
        AppCall.run(l -> new BookManager(new TaskController()).createBook(book, l));

        BookProductFragment card = card(EntityInfoFragmentTest.myBusinessTab(), R.id.booking_view_pager, BookProductFragment.class);

        View view = card.getView();
        assertEquals("中秋月饼预订", ((TextView) view.findViewById(R.id.item_title)).getText().toString());
        assertEquals("￥88.00", ((TextView) view.findViewById(R.id.product_buy_price)).getText().toString());
        assertEquals("配送时间：12:00-17:00", ((TextView) view.findViewById(R.id.deliver_time)).getText().toString());
        assertEquals("配送费：免配送费", ((TextView) view.findViewById(R.id.deliver_charges)).getText().toString());
    }
}
