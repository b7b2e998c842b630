/*
 * The stand-in service's endpoints for notifications, push and settings: the signed-in
 * account's notification list (apiv1/seckill/querynotification, paged by offset) with the order
 * actions its rows offer (deliver, collect, receive: they move the trade status of every
 * notification of that trade), and the new-message advise switches
 * (apiv1/account/updatenewmsgstatus) kept per account.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationEndpoints {

    /** Each account's notifications, oldest first, in the keys of the app's merchant.notify.Notification. */
    public static final Map<Store.Account, List<JSONObject>> notifications = new ConcurrentHashMap<Store.Account, List<JSONObject>>();
    /** Each account's new-message advise switches: type (sound, vibration, ..., donotdisturb) to status. */
    public static final Map<Store.Account, Map<String, String>> adviseStatus = new ConcurrentHashMap<Store.Account, Map<String, String>>();

    static final List<String> ADVISE_TYPES = Arrays.asList("sound", "vibration", "public", "moments", "helper", "donotdisturb");
    /** The AccountInfo field of each advise type, in the order of ADVISE_TYPES. */
    static final List<String> ADVISE_FIELDS = Arrays.asList("newMsgSoundFlag", "newMsgVibrationFlag", "newMsgPublicUpdateFlag",
            "newMsgMomentsUpdateFlag", "newMsgHelperUpdateFlag", "newMsgDoNotDisturbFlag");

    /** Puts the account's saved advise switches into its account info (the log-in reply); unsaved ones stay out. */
    public static JSONObject putAdviseFlags(Store.Account account, JSONObject info) throws Exception {
        Map<String, String> statuses = adviseStatus.get(account);
        if (statuses != null) {
            for (Map.Entry<String, String> each : statuses.entrySet()) {
                info.put(ADVISE_FIELDS.get(ADVISE_TYPES.indexOf(each.getKey())), Integer.parseInt(each.getValue()));
            }
        }
        return info;
    }

    /** Adds a notification for the account; it gets the next notifica_id. */
    public static synchronized JSONObject notify(Store.Account account, JSONObject notification) throws Exception {
        List<JSONObject> list = notifications.get(account);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            notifications.put(account, list);
        }
        int id = 1;
        for (List<JSONObject> each : notifications.values()) {
            id += each.size();
        }
        notification.put("notifica_id", String.valueOf(id));
        if (!notification.has("notifica_status")) {
            notification.put("notifica_status", "0");
        }
        list.add(notification);
        return notification;
    }

    static void register(final ServiceStandIn s) {

        // A page of the signed-in account's notifications from offset max_id, count at most.
        s.handle("apiv1/seckill/querynotification", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return failBoth(AccountEndpoints.NOT_SIGNED_IN);
            }
            int offset;
            int count;
            try {
                offset = Integer.parseInt(call.param("max_id"));
                count = Integer.parseInt(call.param("count"));
            } catch (Exception e) {
                return failBoth("参数错误");
            }
            OrderEndpoints.sync(s.store);
            JSONArray page = new JSONArray();
            List<JSONObject> list = notifications.get(account);
            synchronized (NotificationEndpoints.class) {
                for (int i = offset; list != null && i < list.size() && i < offset + count; i++) {
                    page.put(list.get(i));
                }
            }
            return ServiceStandIn.success().put("notifications", page).toString();
        });

        // The merchant ships a paid trade (status 2); it then waits for the customer (status 5), and
        // a booking service's shop gets a notice to confirm the service.
        s.handle("apiv1/seckill/delivery", call -> {
            String answer = moveTrade(s.store, call, "2", "5", "订单状态不能发货");
            if (new JSONObject(answer).optString("code").equals("success")) {
                OrderEndpoints.delivered(s.store, call.param("trade_biz_no"));
            }
            return answer;
        });
        // The customer confirms receipt, or the shop the service (status 5 to 6); the order then
        // waits for the shop to collect it, and the shop gets a receive notice for it.
        s.handle("apiv1/seckill/receive", call -> {
            String answer = moveTrade(s.store, call, "5", "6", "订单状态不能收货");
            if (new JSONObject(answer).optString("code").equals("success")) {
                OrderEndpoints.received(s.store, call.param("trade_biz_no"));
            }
            return answer;
        });

        // Collecting money: by notification (notifica_id, which is then marked done, and its trade
        // collected) or by a trade that waits for collection (status 3 to 4); a trade the shop shows
        // from its scanned code (from_flag 1) is collected once it is paid (from status 1, 2 or 3).
        // A paid trade credits the shop's wallet; trade_pay_flag tells how it was paid.
        s.handle("apiv1/seckill/collect", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return failBoth(AccountEndpoints.NOT_SIGNED_IN);
            }
            String notificationId = call.param("notifica_id");
            if (notificationId != null) {
                for (JSONObject n : own(account)) {
                    if (notificationId.equals(n.optString("notifica_id"))) {
                        if ("1".equals(n.optString("notifica_status"))) {
                            return failBoth("已收款");
                        }
                        n.put("notifica_status", "1");
                        String paidBy = credit(account, n.optString("notifica_trade_no"));
                        for (JSONObject each : own(account)) {
                            if (paidBy != null && each.optString("notifica_biz_no").equals(n.optString("notifica_biz_no"))) {
                                each.put("notifica_trade_status", "4");
                            }
                        }
                        return ServiceStandIn.success().put("trade_pay_flag", paidBy == null ? "1" : paidBy).toString();
                    }
                }
                return failBoth("通知不存在");
            }
            boolean scannedAndPaid = "1".equals(call.param("from_flag")) && paid(account, call.param("trade_biz_no"));
            String answer = moveTrade(s.store, call, scannedAndPaid ? "[123]" : "3", "4", "订单状态不能收款");
            if (!new JSONObject(answer).optString("code").equals("success")) {
                return answer;
            }
            String paidBy = null;
            for (JSONObject n : own(account)) {
                if (n.optString("notifica_biz_no").equals(call.param("trade_biz_no")) && paidBy == null) {
                    paidBy = credit(account, n.optString("notifica_trade_no"));
                }
            }
            return new JSONObject(answer).put("trade_pay_flag", paidBy == null ? "1" : paidBy).toString();
        });

        // One new-message advise switch of the signed-in account.
        s.handle("apiv1/account/updatenewmsgstatus", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            String type = call.param("new_message_advise_type");
            String status = call.param("new_message_advise_status");
            if (type == null || !ADVISE_TYPES.contains(type)) {
                return ServiceStandIn.fail("未知的提醒类型");
            }
            if (status == null || !status.matches(type.equals("donotdisturb") ? "[012]" : "[01]")) {
                return ServiceStandIn.fail("提醒状态错误");
            }
            Map<String, String> statuses = adviseStatus.get(account);
            if (statuses == null) {
                statuses = new ConcurrentHashMap<String, String>();
                adviseStatus.put(account, statuses);
            }
            statuses.put(type, status);
            return ServiceStandIn.success().toString();
        });
    }

    private static List<JSONObject> own(Store.Account account) {
        List<JSONObject> list = notifications.get(account);
        return list == null ? new ArrayList<JSONObject>() : list;
    }

    /**
     * Credits the shop once with what the buyer paid for the trade, with its bill: coins, or cash
     * when a pay order paid it. Answers the trade_pay_flag of that ("0" coins, "1" cash), or null
     * when the trade is unknown, unpaid or credited before.
     */
    private static String credit(Store.Account shop, String tradeNo) throws Exception {
        PayEndpoints.Order trade = PayEndpoints.ORDERS.get(tradeNo);
        if (trade == null) {
            return null;
        }
        synchronized (trade) {
            if (!trade.paid || trade.collected) {
                return null;
            }
            trade.collected = true;
        }
        boolean cash = PayEndpoints.paidInCash(tradeNo);
        PayEndpoints.Wallet w = PayEndpoints.wallet(shop);
        BigDecimal amount = cash ? trade.cash : trade.gold;
        JSONObject bill = PayEndpoints.bill(tradeNo, "collect", "+" + amount.toPlainString(), "订单收款", cash ? "在线支付" : "微币")
                .put("user_name", trade.account.userName);
        synchronized (w) {
            if (cash) {
                w.cash = w.cash.add(amount);
                w.cashBills.add(0, bill);
            } else {
                w.gold = w.gold.add(amount);
                w.goldBills.add(0, bill);
            }
        }
        return cash ? "1" : "0";
    }

    /** Whether the trade of this business number was paid, by itself or within a paid order. */
    private static boolean paid(Store.Account account, String bizNo) {
        for (JSONObject n : own(account)) {
            String tradeNo = n.optString("notifica_trade_no");
            if (bizNo != null && bizNo.equals(n.optString("notifica_biz_no"))) {
                for (PayEndpoints.Order o : PayEndpoints.ORDERS.values()) {
                    if (o.paid && (o == PayEndpoints.ORDERS.get(tradeNo) || o.tradeNos.contains(tradeNo))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves every notification of the trade trade_biz_no from one trade status (a pattern) to the
     * next, from the state that its order has reached.
     */
    private static String moveTrade(Store store, ServiceStandIn.Call call, String from, String to, String refusal) throws Exception {
        OrderEndpoints.sync(store);
        Store.Account account = call.account();
        if (account == null) {
            return failBoth(AccountEndpoints.NOT_SIGNED_IN);
        }
        String trade = call.param("trade_biz_no");
        boolean found = false;
        boolean moved = false;
        for (JSONObject n : own(account)) {
            if (trade != null && trade.equals(n.optString("notifica_biz_no"))) {
                found = true;
                if (n.optString("notifica_trade_status").matches(from)) {
                    n.put("notifica_trade_status", to);
                    moved = true;
                }
            }
        }
        if (!found) {
            return failBoth("订单不存在");
        }
        return moved ? ServiceStandIn.success().toString() : failBoth(refusal);
    }

    /** The error reply; these endpoints' replies are read by classes whose message field is errMsg. */
    private static String failBoth(String message) throws Exception {
        return new JSONObject(ServiceStandIn.fail(message)).put("errMsg", message).toString();
    }
}
