package com.wn.wnbase.activities.order;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import merchant.comment.TradeDeadlineResponse;
import merchant.task.TaskController;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.NotificationEndpoints;
import standin.PayEndpoints;
import standin.ServiceStandIn;
import standin.ShopPageEndpoints;
import standin.Store;

/** Order tests: a shop with a book service, and a customer's paid booking of it made through the app's own purchase call. */
public final class OrderTestShop {

    public Store.Account owner;
    public Store.Account buyer;
    public JSONObject shop;

    /** The list of an order records screen's page of orderType, once its view is made, else null. */
    public static ListView recordsPage(FragmentActivity screen, int orderType) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getArguments().getInt("order_type") == orderType && f.getView() != null) {
                return ((PullToRefreshListView) f.getView().findViewById(R.id.order_history_list_view)).getRefreshableView();
            }
        }
        return null;
    }

    /** The shop "老王家政" of owner's phone with the book service 上门保洁 at 25 yuan (served 09:00-11:00), and a buyer. */
    public static OrderTestShop open(ServiceStandIn service, String ownerPhone, String buyerPhone) throws Exception {
        OrderTestShop t = new OrderTestShop();
        t.owner = ShopSetupLogIn.account(service, ownerPhone);
        t.shop = ShopSetupLogIn.shop(service, t.owner, "老王家政", 301);
        t.buyer = ShopSetupLogIn.account(service, buyerPhone);
        t.buyer.userName = "张三";
        ShopPageEndpoints.of(service.store).bookServices.put(t.shop.getInt("entity_id"), new JSONArray().put(new JSONObject()
                .put("product_id", "77").put("product_name", "上门保洁").put("product_price", "25").put("product_is_home_service", 1)
                .put("booking_service_start_time", "09:00").put("booking_service_end_time", "11:00")));
        return t;
    }

    /** The buyer logs in and books the service (as the reservation order screen does), then pays it; the trade number. */
    public String paidBooking() throws Exception {
        ShopSetupLogIn.logIn(buyer.phone);
        Object reply = AppCall.run(l -> new ReservationManager(new TaskController()).purchaseProduct(77, shop.optInt("entity_id"),
                owner.id, 2, 0, l));
        String tradeNo = ((TradeDeadlineResponse) reply).getTrade_no();
        PayEndpoints.ORDERS.get(tradeNo).paid = true;
        return tradeNo;
    }

    /** The booking paid and delivered by the shop: the trade status that deliver leaves on its notifications. */
    public String deliveredBooking() throws Exception {
        return mark(paidBooking(), "5", "5");
    }

    /** The booking paid, delivered and received by the buyer: the trade status that deliver and receive leave on its notifications. */
    public String receivedBooking() throws Exception {
        return mark(paidBooking(), "3", "6");
    }

    private String mark(String tradeNo, String ownerStatus, String buyerStatus) throws Exception {
        for (java.util.List<JSONObject> notes : NotificationEndpoints.notifications.values()) {
            for (JSONObject note : notes) {
                if (tradeNo.equals(note.optString("notifica_trade_no"))) {
                    note.put("notifica_trade_status", notes == NotificationEndpoints.notifications.get(owner) ? ownerStatus : buyerStatus);
                }
            }
        }
        return tradeNo;
    }
}
