/*
 * The stand-in service's endpoints for orders, trades and comments: orders that a customer's
 * purchase makes (apiv1/booking/purchase; each is a trade payable through PayEndpoints and gives the
 * shop owner and the buyer a notification), listed by state for the shop owner
 * (apiv1/account/queryentityorder) and the buyer (querymyorder) with their details; the order state
 * follows payment and the order actions of NotificationEndpoints (deliver, receive, collect, which
 * move the notifications' trade status). Also registered trades (apiv1/trade/register, queryTrade)
 * and trade comments of a shop (apiv1/trade/addcomment, querycomments, queryyourcomments).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderEndpoints {

    static final String NO_ORDER = "订单不存在";
    /** Order flags (the app's order tabs) in the order an order goes through them. */
    static final String[] FLAGS = {"1", "2", "5", "3", "4"};

    /** One stand-in's orders, trades and comments. */
    public static class Data {
        /** Orders in the keys of the app's TradeOrder/TradeDetail, plus buyer_id and entity_id. */
        public final List<JSONObject> orders = new ArrayList<JSONObject>();
        /** The notifications of each order (by trade_no) that hold its delivery state. */
        final Map<String, List<JSONObject>> notes = new java.util.HashMap<String, List<JSONObject>>();
        /** Registered trades in the keys of the app's TradeSummary, oldest first. */
        public final List<JSONObject> trades = new ArrayList<JSONObject>();
        /** Trade comments in the keys of the app's TradeComment, oldest first. */
        public final List<JSONObject> comments = new ArrayList<JSONObject>();
        /** Product comments (booking, product, spotproduct) in the keys of the app's session.Comment, plus kind and account_id. */
        public final List<JSONObject> productComments = new ArrayList<JSONObject>();
        int nextId = 1;
    }

    public static Data of(Store store) {
        return store.area(Data.class, Data::new);
    }

    /**
     * A purchase of the buyer from the shop: an unpaid order (a trade of PayEndpoints, coins at ten
     * to the yuan) with a notification to the shop owner and to the buyer.
     */
    public static synchronized JSONObject purchase(Store store, Store.Account buyer, JSONObject entity, JSONObject product,
            int amount, String type) throws Exception {
        Data data = of(store);
        BigDecimal cash = new BigDecimal(product.optString("product_price", "0")).multiply(BigDecimal.valueOf(amount));
        PayEndpoints.Order trade = PayEndpoints.trade(buyer, cash.multiply(BigDecimal.TEN).toPlainString(), cash.toPlainString());
        long now = System.currentTimeMillis() / 1000;
        JSONObject item = new JSONObject().put("trade_product_id", product.optString("product_id"))
                .put("trade_product_name", product.optString("product_name")).put("trade_product_desc", product.optString("product_desc"))
                .put("trade_product_amount", String.valueOf(amount)).put("trade_product_unit_price", product.optString("product_price"))
                .put("trade_product_type", type).put("trade_product_is_delivery", product.optInt("product_is_home_service"))
                .put("trade_cash", cash.toPlainString());
        JSONObject order = new JSONObject().put("trade_no", trade.tradeNo).put("trade_biz_no", "B" + trade.tradeNo.substring(1))
                .put("trade_amount", String.valueOf(amount)).put("trade_cash_amount", cash.toPlainString())
                .put("trade_gold_amount", trade.gold.toPlainString()).put("trade_total_cash", cash.doubleValue())
                .put("trade_total_gold", trade.gold.toPlainString()).put("trade_date", now).put("trade_purchase_date", now)
                .put("trade_payment_deadline", now + 900).put("trade_note_type", type)
                .put("trade_service_start_time", product.optString("booking_service_start_time"))
                .put("trade_service_end_time", product.optString("booking_service_end_time"))
                .put("trade_service_time_flag", product.optInt("booking_service_time_flag"))
                .put("trade_is_delivery", product.optInt("product_is_home_service")).put("trade_delivery_charge_cash", "0")
                .put("trade_delivery_charge_gold", "0").put("trade_delivery_charge", "0").put("trade_delivery_charge_threshold", "0")
                .put("trade_delivery_addr", new JSONObject().put("delivery_consignee", buyer.userName)
                        .put("delivery_contact", buyer.phone).put("delivery_full_addr", String.valueOf(buyer.city))
                        .put("consignee", buyer.userName).put("phone", buyer.phone).put("address", String.valueOf(buyer.city))
                        .put("has_shipping", String.valueOf(product.optInt("product_is_home_service"))))
                .put("trade_products", new JSONArray().put(item)).put("buyer_id", buyer.id).put("entity_id", entity.getInt("entity_id"));
        data.orders.add(order);
        Store.Account owner = store.accounts.get(entity.optInt("entity_account_id"));
        List<JSONObject> notes = new ArrayList<JSONObject>();
        // What the notification rows show of the order: its products, total and (delivered) address.
        JSONObject content = new JSONObject().put("trade_money_amount", cash.toPlainString()).put("trade_delivery_charge_amount", "0")
                .put("trade_currency_flag", "1").put("trade_products", new JSONArray().put(item))
                .put("trade_delivery_addr", product.optInt("product_is_home_service") == 1 ? order.get("trade_delivery_addr") : null);
        for (Store.Account to : new Store.Account[] {owner, buyer}) {
            if (to != null) {
                notes.add(NotificationEndpoints.notify(to, new JSONObject().put("notifica_type", type)
                        .put("notifica_business_type", "payment").put("notifica_trade_status", "1")
                        .put("notifica_biz_no", order.getString("trade_biz_no")).put("notifica_trade_no", trade.tradeNo)
                        .put("notifica_update_date", String.valueOf(now))
                        .put("notifica_content", buyer.userName + "购买了" + product.optString("product_name"))
                        .put("notifica_content_new", content)));
            }
        }
        data.notes.put(trade.tradeNo, notes);
        return order;
    }

    /**
     * The order of this business number was received (by the buyer, or the shop confirmed its
     * service): it waits for the shop to collect, and the shop owner gets a notice of the order's
     * type with business type receive (its 确认收款 collects the order), once.
     */
    static void received(Store store, String bizNo) throws Exception {
        noticeShop(store, bizNo, "receive", "3", "已确认收货");
    }

    /** The shop shipped the order of this business number: a booking service's shop gets a notice to confirm the service. */
    static void delivered(Store store, String bizNo) throws Exception {
        noticeShop(store, bizNo, "delivery", "5", "的服务待确认");
    }

    /**
     * Gives the shop owner a notice of the order's type (booking services only for delivery), kept
     * with the order's notifications before the buyer's so that the order's state moves it.
     */
    private static synchronized void noticeShop(Store store, String bizNo, String businessType, String status, String content)
            throws Exception {
        for (JSONObject order : of(store).orders) {
            if (order.getString("trade_biz_no").equals(bizNo)
                    && ("receive".equals(businessType) || "booking-service".equals(order.getString("trade_note_type")))) {
                List<JSONObject> notes = of(store).notes.get(order.getString("trade_no"));
                for (JSONObject note : notes) {
                    if (businessType.equals(note.optString("notifica_business_type"))) {
                        return;
                    }
                }
                Store.Account owner = store.accounts.get(store.entities.get(order.getInt("entity_id")).optInt("entity_account_id"));
                if (owner != null) {
                    notes.add(notes.size() - 1, NotificationEndpoints.notify(owner, new JSONObject()
                            .put("notifica_type", order.getString("trade_note_type"))
                            .put("notifica_business_type", businessType).put("notifica_trade_status", status)
                            .put("notifica_biz_no", bizNo).put("notifica_trade_no", order.getString("trade_no"))
                            .put("notifica_update_date", String.valueOf(System.currentTimeMillis() / 1000))
                            .put("notifica_content", store.accounts.get(order.getInt("buyer_id")).userName + content)
                            .put("notifica_content_new", notes.get(0).opt("notifica_content_new"))));
                }
            }
        }
    }

    /**
     * The order's flag: unpaid (1) until PayEndpoints marks its trade paid, then the furthest state
     * that its notifications reached (2 paid, 5 delivered, 6/3 received, 4 collected), which is
     * written back to every notification of the order so that the next action finds it.
     */
    static String flag(Data data, JSONObject order) throws Exception {
        PayEndpoints.Order trade = PayEndpoints.ORDERS.get(order.getString("trade_no"));
        int rank = 0;
        List<String> ranks = java.util.Arrays.asList("1", "2", "5", "6", "4");
        List<JSONObject> notes = data.notes.get(order.getString("trade_no"));
        for (JSONObject note : notes) {
            String status = note.optString("notifica_trade_status");
            rank = Math.max(rank, "3".equals(status) ? 3 : Math.max(0, ranks.indexOf(status)));
            // Collecting by notification (seckill/collect with notifica_id) marks the owner's notification done.
            if ("3".equals(status) && "1".equals(note.optString("notifica_status")) && note == notes.get(0)) {
                rank = 4;
            }
        }
        if (trade != null && trade.paid) {
            rank = Math.max(rank, 1);
            for (int i = 0; i < notes.size(); i++) {
                // The owner's notification and its receive notice wait for collection as 3, the others as 6.
                boolean collects = i == 0 || "receive".equals(notes.get(i).optString("notifica_business_type"));
                notes.get(i).put("notifica_trade_status", rank == 3 && collects ? "3" : ranks.get(rank));
            }
        }
        return FLAGS[rank];
    }

    /** Writes each order's state to its notifications (flag), as a notification list shows them. */
    static synchronized void sync(Store store) throws Exception {
        for (JSONObject order : of(store).orders) {
            flag(of(store), order);
        }
    }

    /** The order as the shop owner (to the buyer) or the buyer (to the shop) sees it. */
    static JSONObject view(Store store, JSONObject order, boolean owner) throws Exception {
        JSONObject view = new JSONObject(order.toString());
        Store.Account buyer = store.accounts.get(order.getInt("buyer_id"));
        JSONObject entity = store.entities.get(order.getInt("entity_id"));
        PayEndpoints.Order trade = PayEndpoints.ORDERS.get(order.getString("trade_no"));
        boolean cash = PayEndpoints.paidInCash(order.getString("trade_no"));
        view.put("trade_pay_flag", trade != null && trade.paid && !cash ? "0" : "1");
        view.put("trade_entity_id", String.valueOf(entity.getInt("entity_id"))).put("trade_entity_name", entity.optString("entity_name"))
                .put("trade_entity_cellphone", entity.optString("entity_phone_no")).put("trade_entity_address", entity.optString("entity_address"));
        if (owner) {
            view.put("trade_to_account_id", String.valueOf(buyer.id)).put("trade_to_entity_id", String.valueOf(entity.getInt("entity_id")))
                    .put("trade_to_user_name", buyer.userName).put("trade_to_cell_phone", buyer.phone);
        } else {
            view.put("trade_to_account_id", String.valueOf(entity.optInt("entity_account_id")))
                    .put("trade_to_entity_id", String.valueOf(entity.getInt("entity_id")))
                    .put("trade_to_user_name", entity.optString("entity_name")).put("trade_to_cell_phone", entity.optString("entity_phone_no"));
        }
        // The same order in the keys of the older TradeRecord rows (the order record screens).
        JSONObject item = order.getJSONArray("trade_products").getJSONObject(0);
        view.put("trade_comm_name", item.optString("trade_product_name")).put("trade_comm_desc", item.optString("trade_product_desc"))
                .put("trade_comm_id", item.optString("trade_product_id")).put("trade_unit_price", item.optString("trade_product_unit_price"))
                .put("trade_price", order.optString("trade_cash_amount")).put("payment_deadline", order.optString("trade_payment_deadline"))
                .put("trade_to_account", view.getString("trade_to_account_id")).put("trade_to_entity", view.getString("trade_to_entity_id"))
                .put("trade_to_entity_name", entity.optString("entity_name"));
        List<JSONObject> notes = of(store).notes.get(order.getString("trade_no"));
        if (notes != null && !notes.isEmpty()) {
            view.put("notifica_id", notes.get(owner ? 0 : notes.size() - 1).optString("notifica_id"));
        }
        view.remove("buyer_id");
        view.remove("entity_id");
        return view;
    }

    static boolean mine(Store.Account account, JSONObject order, boolean owner) throws Exception {
        return owner ? account.entityIds.contains(order.getInt("entity_id")) : order.getInt("buyer_id") == account.id;
    }

    /** The error reply; the older order list (TradeRecordListResponse) reads errMsg, the trade details error_message. */
    static String failBoth(String message) throws Exception {
        return new JSONObject(ServiceStandIn.fail(message)).put("errMsg", message).toString();
    }

    static int toInt(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        final Data data = of(store);

        // A customer books a book service of a shop (as booking/queryproduct lists it).
        s.handle("apiv1/booking/purchase", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject entity = store.entities.get(toInt(call.param("entity_id"), 0));
            int amount = toInt(call.param("purchase_amount"), 0);
            if (entity == null) {
                return ServiceStandIn.fail(ShopPageEndpoints.NO_SHOP);
            }
            if (amount <= 0) {
                return ServiceStandIn.fail("购买数量错误");
            }
            JSONArray products = ShopPageEndpoints.of(store).bookServices.get(entity.getInt("entity_id"));
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.optString("product_id").equals(call.param("product_id"))) {
                    JSONObject order = purchase(store, account, entity, product, amount, "booking-service");
                    return ServiceStandIn.success().put("trade_no", order.getString("trade_no"))
                            .put("payment_deadline", String.valueOf(order.getLong("trade_payment_deadline")))
                            .put("trade_last_update_time", String.valueOf(order.getLong("trade_date"))).toString();
                }
            }
            return ServiceStandIn.fail("商品不存在");
        });

        // The signed-in account's orders of one flag, newest first, count from offset max_id.
        for (final boolean owner : new boolean[] {true, false}) {
            s.handle(owner ? "apiv1/account/queryentityorder" : "apiv1/account/querymyorder", call -> {
                Store.Account account = call.account();
                if (account == null) {
                    return failBoth(AccountEndpoints.NOT_SIGNED_IN);
                }
                String orderFlag = call.param("order_flag");
                int offset = toInt(call.param("max_id"), 0);
                int count = toInt(call.param("count"), 20);
                JSONArray page = new JSONArray();
                synchronized (OrderEndpoints.class) {
                    List<JSONObject> found = new ArrayList<JSONObject>();
                    for (int i = data.orders.size() - 1; i >= 0; i--) {
                        JSONObject order = data.orders.get(i);
                        if (mine(account, order, owner) && flag(data, order).equals(orderFlag)) {
                            found.add(order);
                        }
                    }
                    for (int i = offset; i < found.size() && i < offset + count; i++) {
                        page.put(view(store, found.get(i), owner));
                    }
                }
                return ServiceStandIn.success().put("trade_order", page).toString();
            });

            s.handle(owner ? "apiv1/account/queryentityorderdetail" : "apiv1/account/querymyorderdetail", call -> {
                Store.Account account = call.account();
                if (account == null) {
                    return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
                }
                synchronized (OrderEndpoints.class) {
                    for (JSONObject order : data.orders) {
                        if (order.getString("trade_no").equals(call.param("trade_no")) && mine(account, order, owner)) {
                            flag(data, order);
                            return ServiceStandIn.success().put("trade_order", view(store, order, owner)).toString();
                        }
                    }
                }
                return ServiceStandIn.fail(NO_ORDER);
            });
        }

        // One order's detail for its shop owner or buyer (the order record screens, the QR code scan).
        s.handle("apiv1/seckill/querytradedetail", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return failBoth(AccountEndpoints.NOT_SIGNED_IN);
            }
            synchronized (OrderEndpoints.class) {
                for (JSONObject order : data.orders) {
                    boolean owner = mine(account, order, true);
                    if (order.getString("trade_no").equals(call.param("trade_no")) && (owner || mine(account, order, false))) {
                        flag(data, order);
                        JSONObject detail = view(store, order, owner);
                        JSONObject item = order.getJSONArray("trade_products").getJSONObject(0);
                        detail.put("trade_is_home_service", order.optInt("trade_is_delivery"))
                                .put("trade_product_type", item.optString("trade_product_type"))
                                .put("trade_type", item.optString("trade_product_type")).put("trade_cash_total", order.optDouble("trade_total_cash"))
                                .put("trade_gold_total", order.optString("trade_total_gold"));
                        // The scanned order's rows in the keys that the detail reads for it (invoke source 1).
                        JSONArray rows = detail.getJSONArray("trade_products");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            row.put("trade_amount", row.optString("trade_product_amount")).put("trade_unit_price", row.optString("trade_product_unit_price"));
                        }
                        return ServiceStandIn.success().put("trade_detail", detail).toString();
                    }
                }
            }
            return failBoth(NO_ORDER);
        });

        // A trade the shop registers with one of its customers.
        s.handle("apiv1/trade/register", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int entityId = toInt(call.param("entity_id"), 0);
            Store.Account customer = store.accounts.get(toInt(call.param("account_id"), 0));
            if (!account.entityIds.contains(entityId)) {
                return ServiceStandIn.fail(ShopPageEndpoints.NO_SHOP);
            }
            if (customer == null) {
                return ServiceStandIn.fail("用户不存在");
            }
            if (call.param("trade_amount") == null || call.param("trade_commodity") == null) {
                return ServiceStandIn.fail("交易信息不完整");
            }
            JSONObject entity = store.entities.get(entityId);
            synchronized (OrderEndpoints.class) {
                int id = data.nextId++;
                data.trades.add(new JSONObject().put("trade_id", id).put("account_id", customer.id).put("user_name", customer.userName)
                        .put("entity_id", entityId).put("entity_name", entity.optString("entity_name"))
                        .put("trade_amount", call.param("trade_amount")).put("trade_commodity", call.param("trade_commodity"))
                        .put("trade_count", call.param("trade_count") == null ? "1" : call.param("trade_count"))
                        .put("trade_date", System.currentTimeMillis() / 1000).put("last_comment_id", 0));
                return ServiceStandIn.success().put("trade_id", id).toString();
            }
        });

        // Trades of a shop (entity_id) or of the signed-in customer, newest first, older than last_trade_id.
        s.handle("apiv1/trade/queryTrade", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int entityId = toInt(call.param("entity_id"), 0);
            if (call.param("entity_id") != null && !account.entityIds.contains(entityId)) {
                return ServiceStandIn.fail(ShopPageEndpoints.NO_SHOP);
            }
            int last = toInt(call.param("last_trade_id"), Integer.MAX_VALUE);
            int count = toInt(call.param("max_count"), 10);
            JSONArray page = new JSONArray();
            synchronized (OrderEndpoints.class) {
                for (int i = data.trades.size() - 1; i >= 0 && page.length() < count; i--) {
                    JSONObject trade = data.trades.get(i);
                    boolean ofIt = entityId != 0 ? trade.getInt("entity_id") == entityId : trade.getInt("account_id") == account.id;
                    if (ofIt && trade.getInt("trade_id") < last) {
                        page.put(trade);
                    }
                }
            }
            return ServiceStandIn.success().put("trades", page).toString();
        });

        // A comment of the signed-in account on a shop (and one of its trades, or 0); it becomes the shop's last comment.
        s.handle("apiv1/trade/addcomment", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject entity = store.entities.get(toInt(call.param("entity_id"), 0));
            int star = toInt(call.param("comment_star"), 0);
            String content = call.param("comment_content");
            if (entity == null) {
                return ServiceStandIn.fail(ShopPageEndpoints.NO_SHOP);
            }
            if (star < 1 || star > 5 || content == null || content.trim().isEmpty()) {
                return ServiceStandIn.fail("评价内容不完整");
            }
            synchronized (OrderEndpoints.class) {
                int id = data.nextId++;
                JSONObject comment = new JSONObject().put("account_comment_id", id).put("account_id", account.id)
                        .put("comment_user_name", account.userName == null ? "" : account.userName).put("entity_id", entity.getInt("entity_id"))
                        .put("account_trade_id", toInt(call.param("account_trade_id"), 0)).put("comment_star", star)
                        .put("comment_content", content).put("comment_create_date", System.currentTimeMillis() / 1000)
                        .put("useful_count", 0);
                data.comments.add(comment);
                for (JSONObject trade : data.trades) {
                    if (trade.getInt("trade_id") == comment.getInt("account_trade_id")) {
                        trade.put("last_comment_id", id);
                    }
                }
                entity.put("last_comment", comment).put("entity_comment_count", entity.optInt("entity_comment_count") + 1)
                        .put("entity_comment_total_stars", entity.optInt("entity_comment_total_stars") + star);
                return ServiceStandIn.success().put("account_comment_id", id).toString();
            }
        });

        // A shop's comments, newest first, older than last_comment_id, without those of account_id (shown as one's own).
        s.handle("apiv1/trade/querycomments", call -> {
            int entityId = toInt(call.param("entity_id"), 0);
            if (!store.entities.containsKey(entityId)) {
                return ServiceStandIn.fail(ShopPageEndpoints.NO_SHOP);
            }
            int except = toInt(call.param("account_id"), 0);
            int last = toInt(call.param("last_comment_id"), Integer.MAX_VALUE);
            int count = toInt(call.param("max_count"), 10);
            JSONArray page = new JSONArray();
            synchronized (OrderEndpoints.class) {
                for (int i = data.comments.size() - 1; i >= 0 && page.length() < count; i--) {
                    JSONObject c = data.comments.get(i);
                    if (c.getInt("entity_id") == entityId && c.getInt("account_id") != except && c.getInt("account_comment_id") < last) {
                        page.put(new JSONObject(c.toString()).put("comment_type", "all_comments"));
                    }
                }
            }
            return ServiceStandIn.success().put("comments", page).toString();
        });

        // The signed-in account's own comments on a shop, newest first.
        s.handle("apiv1/trade/queryyourcomments", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int entityId = toInt(call.param("entity_id"), 0);
            if (!store.entities.containsKey(entityId)) {
                return ServiceStandIn.fail(ShopPageEndpoints.NO_SHOP);
            }
            JSONArray own = new JSONArray();
            synchronized (OrderEndpoints.class) {
                for (int i = data.comments.size() - 1; i >= 0; i--) {
                    JSONObject c = data.comments.get(i);
                    if (c.getInt("entity_id") == entityId && c.getInt("account_id") == account.id) {
                        own.put(new JSONObject(c.toString()).put("comment_type", "my_comments"));
                    }
                }
            }
            return ServiceStandIn.success().put("comments", own).toString();
        });

        // Comments on a bought product: trade_no names the buyer's order or the bought product's id.
        for (final String kind : new String[] {"booking", "product", "spotproduct"}) {
            s.handle("apiv1/" + kind + "/createcomment", call -> {
                Store.Account account = call.account();
                if (account == null) {
                    return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
                }
                double star = call.param("comment_star") == null ? 0 : Double.parseDouble(call.param("comment_star"));
                String content = call.param("comment_content");
                if (star < 1 || star > 5 || content == null || content.trim().isEmpty()) {
                    return ServiceStandIn.fail("评价内容不完整");
                }
                synchronized (OrderEndpoints.class) {
                    for (JSONObject order : data.orders) {
                        JSONObject item = order.getJSONArray("trade_products").getJSONObject(0);
                        String no = call.param("trade_no");
                        if (mine(account, order, false) && (order.getString("trade_no").equals(no) || item.optString("trade_product_id").equals(no))) {
                            int id = data.nextId++;
                            data.productComments.add(new JSONObject().put("kind", kind).put("account_id", account.id)
                                    .put("product_comment_id", id).put("product_id", toInt(item.optString("trade_product_id"), 0))
                                    .put("product_entity_id", String.valueOf(order.getInt("entity_id"))).put("comment_star", star)
                                    .put("comment_content", content).put("comment_user_name", account.userName)
                                    .put("comment_useful_count", "0").put("comment_create_date", System.currentTimeMillis() / 1000));
                            return ServiceStandIn.success().toString();
                        }
                    }
                }
                return ServiceStandIn.fail(NO_ORDER);
            });

            // Others' comments on the product, newest first, count from offset max_id; and one's own.
            for (final boolean own : new boolean[] {false, true}) {
                s.handle("apiv1/" + kind + (own ? "/queryyourcomments" : "/querycomments"), call -> {
                    Store.Account account = call.account();
                    if (own && account == null) {
                        return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
                    }
                    int productId = toInt(call.param("product_id"), 0);
                    int offset = own ? 0 : toInt(call.param("max_id"), 0);
                    int count = own ? Integer.MAX_VALUE : toInt(call.param("count"), 20);
                    List<JSONObject> found = new ArrayList<JSONObject>();
                    synchronized (OrderEndpoints.class) {
                        for (int i = data.productComments.size() - 1; i >= 0; i--) {
                            JSONObject c = data.productComments.get(i);
                            boolean mineToo = account != null && c.getInt("account_id") == account.id;
                            if (c.getString("kind").equals(kind) && c.getInt("product_id") == productId && mineToo == own) {
                                found.add(c);
                            }
                        }
                    }
                    JSONArray page = new JSONArray();
                    for (int i = offset; i < found.size() && i < offset + (long) count; i++) {
                        page.put(found.get(i));
                    }
                    return ServiceStandIn.success().put("comments", page).toString();
                });
            }
        }

        s.handle("apiv1/account/queryusername", call -> {
            Store.Account account = store.accounts.get(toInt(call.param("account_id"), 0));
            return account == null ? ServiceStandIn.fail("用户不存在")
                    : ServiceStandIn.success().put("user_name", account.userName).toString();
        });
    }
}
