/*
 * The stand-in service's endpoints for seckill (the flash sale): a shop owner creates, updates,
 * stops (suspend) and deletes (close) the shop's flash sales, listed by apiv1/seckill/queryseckillcomm
 * in the keys of the app's catalog2.SeckillCommodity; a customer buys one (purchase: a trade payable
 * through PayEndpoints' apiv1/seckill/payment) and comments on that trade (createcomment, querycomments,
 * queryyourcomments in the keys of the app's SeckillComment).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeckillEndpoints {

    static final String NO_SECKILL = "爆款不存在";

    /** One stand-in's flash sales, their trades and comments. */
    public static class Data {
        /** Flash sales in the keys of the app's catalog2.SeckillCommodity, plus entity_id; oldest first. */
        public final List<JSONObject> seckills = new ArrayList<JSONObject>();
        /** Seckill trades by trade number: the sale and the buyer. */
        final Map<String, Object[]> trades = new HashMap<String, Object[]>();
        /** Comments in the keys of the app's SeckillComment, plus account_id; oldest first. */
        public final List<JSONObject> comments = new ArrayList<JSONObject>();
        int nextId = 1;
    }

    public static Data of(Store store) {
        return store.area(Data.class, Data::new);
    }

    /** The keys of a create or update call that the sale keeps as sent. */
    private static final String[] KEPT = {"seckill_comm_name", "seckill_comm_desc", "seckill_comm_cost_price",
        "seckill_comm_present_price", "seckill_comm_twice_price", "seckill_comm_amount", "seckill_comm_start_time",
        "seckill_comm_end_time", "seckill_comm_purchase_start_time", "seckill_comm_purchase_end_time",
        "seckill_comm_category_code", "seckill_comm_shipping", "seckill_comm_note", "seckill_comm_personal_amount"};

    static void register(final ServiceStandIn s) {
        final Data data = of(s.store);

        s.handle("apiv1/seckill/create", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int entityId = toInt(call.param("seckill_comm_entity_id"), 0);
            if (!account.entityIds.contains(entityId)) {
                return ServiceStandIn.fail("店铺不存在");
            }
            String invalid = invalid(call);
            if (invalid != null) {
                return ServiceStandIn.fail(invalid);
            }
            synchronized (SeckillEndpoints.class) {
                JSONObject sale = new JSONObject().put("seckill_comm_id", String.valueOf(data.nextId++))
                        .put("entity_id", entityId).put("seckill_comm_purchased_amount", "0").put("seckill_comm_status", "1")
                        .put("seckill_comm_is_special_seckill", String.valueOf(call.param("seckill_comm_is_special_seckill")))
                        .put("seckill_comm_special_seckill_price", String.valueOf(call.param("seckill_comm_special_seckill_price")));
                fill(sale, call);
                data.seckills.add(sale);
                return ServiceStandIn.success().put("seckill_comm_id", sale.getInt("seckill_comm_id"))
                        .put("seckill_comm_last_update_time", System.currentTimeMillis() / 1000).toString();
            }
        });

        s.handle("apiv1/seckill/update", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            String invalid = invalid(call);
            if (invalid != null) {
                return ServiceStandIn.fail(invalid);
            }
            synchronized (SeckillEndpoints.class) {
                JSONObject sale = owned(data, account, call.param("seckill_comm_id"));
                if (sale == null) {
                    return ServiceStandIn.fail(NO_SECKILL);
                }
                fill(sale, call);
                return ServiceStandIn.success().put("seckill_comm_id", sale.getInt("seckill_comm_id"))
                        .put("seckill_comm_last_update_time", System.currentTimeMillis() / 1000).toString();
            }
        });

        // A shop's sales that are not deleted, newest first, count from offset max_id.
        s.handle("apiv1/seckill/queryseckillcomm", call -> {
            int entityId = toInt(call.param("entity_id"), 0);
            int offset = toInt(call.param("max_id"), 0);
            int count = toInt(call.param("count"), 20);
            JSONArray page = new JSONArray();
            synchronized (SeckillEndpoints.class) {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (int i = data.seckills.size() - 1; i >= 0; i--) {
                    JSONObject sale = data.seckills.get(i);
                    if (sale.getInt("entity_id") == entityId && !"0".equals(sale.getString("seckill_comm_status"))) {
                        found.add(sale);
                    }
                }
                for (int i = offset; i < found.size() && i < offset + (long) count; i++) {
                    page.put(found.get(i));
                }
            }
            return ServiceStandIn.success().put("seckill_commodities", page).toString();
        });

        // Stopping a running sale (status 1 -> 2) and deleting a stopped one (-> 0).
        s.handle("apiv1/seckill/suspend", call -> changeStatus(data, call, "1", "2", "爆款已停止"));
        s.handle("apiv1/seckill/close", call -> changeStatus(data, call, "2", "0", "请先停止爆款"));

        // A customer's purchase of a running sale: an unpaid trade at the present price, coins at ten to the yuan.
        s.handle("apiv1/seckill/purchase", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int amount = toInt(call.param("purchase_amount"), 0);
            synchronized (SeckillEndpoints.class) {
                JSONObject sale = find(data, call.param("seckill_comm_id"));
                if (sale == null || !"1".equals(sale.getString("seckill_comm_status"))) {
                    return ServiceStandIn.fail(NO_SECKILL);
                }
                long now = System.currentTimeMillis() / 1000;
                if (now < sale.getLong("seckill_comm_start_time") || now > sale.getLong("seckill_comm_end_time") + 86400) {
                    return ServiceStandIn.fail("不在秒杀时间内");
                }
                int sold = sale.getInt("seckill_comm_purchased_amount");
                if (amount <= 0 || amount > toInt(sale.optString("seckill_comm_personal_amount"), 0)
                        || sold + amount > sale.getInt("seckill_comm_amount")) {
                    return ServiceStandIn.fail("购买数量无效");
                }
                BigDecimal cash = new BigDecimal(sale.getString("seckill_comm_present_price")).multiply(BigDecimal.valueOf(amount));
                PayEndpoints.Order trade = PayEndpoints.trade(account, cash.multiply(BigDecimal.TEN).toPlainString(), cash.toPlainString());
                sale.put("seckill_comm_purchased_amount", String.valueOf(sold + amount));
                data.trades.put(trade.tradeNo, new Object[] {sale, account});
                return ServiceStandIn.success().put("trade_no", trade.tradeNo).put("trade_last_update_time", now)
                        .put("payment_deadline", now + 900).toString();
            }
        });

        // The buyer's comment on a paid seckill trade.
        s.handle("apiv1/seckill/createcomment", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int star = toInt(call.param("comment_star"), 0);
            String content = call.param("comment_content");
            if (star < 1 || star > 5 || content == null || content.trim().isEmpty()) {
                return ServiceStandIn.fail("评价内容不完整");
            }
            synchronized (SeckillEndpoints.class) {
                Object[] trade = data.trades.get(String.valueOf(call.param("trade_no")));
                PayEndpoints.Order order = PayEndpoints.ORDERS.get(String.valueOf(call.param("trade_no")));
                if (trade == null || trade[1] != account || order == null || !order.paid) {
                    return ServiceStandIn.fail(OrderEndpoints.NO_ORDER);
                }
                JSONObject sale = (JSONObject) trade[0];
                data.comments.add(new JSONObject().put("account_id", account.id).put("seckill_comment_id", String.valueOf(data.nextId++))
                        .put("seckill_comm_id", sale.getString("seckill_comm_id")).put("seckill_entity_id", String.valueOf(sale.getInt("entity_id")))
                        .put("comment_star", String.valueOf(star)).put("comment_content", content).put("comment_useful_count", "0")
                        .put("comment_create_date", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("comment_user_name", account.userName));
                return ServiceStandIn.success().toString();
            }
        });

        // Others' comments on a sale, newest first, count from offset max_id; and one's own.
        for (final boolean own : new boolean[] {false, true}) {
            s.handle(own ? "apiv1/seckill/queryyourcomments" : "apiv1/seckill/querycomments", call -> {
                Store.Account account = call.account();
                if (own && account == null) {
                    return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
                }
                String saleId = String.valueOf(call.param("seckill_comm_id"));
                int offset = own ? 0 : toInt(call.param("max_id"), 0);
                int count = own ? Integer.MAX_VALUE : toInt(call.param("count"), 20);
                List<JSONObject> found = new ArrayList<JSONObject>();
                synchronized (SeckillEndpoints.class) {
                    for (int i = data.comments.size() - 1; i >= 0; i--) {
                        JSONObject c = data.comments.get(i);
                        boolean mine = account != null && c.getInt("account_id") == account.id;
                        if (c.getString("seckill_comm_id").equals(saleId) && mine == own) {
                            found.add(new JSONObject(c.toString()).put("comment_type", own ? "my_comments" : "all_comments"));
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

    /** What is wrong with a create or update call's form, or null. */
    private static String invalid(ServiceStandIn.Call call) {
        if (call.param("seckill_comm_name") == null || call.param("seckill_comm_name").trim().isEmpty()) {
            return "爆款名称不能为空";
        }
        if (toDouble(call.param("seckill_comm_present_price")) <= 0 || toDouble(call.param("seckill_comm_cost_price")) <= 0) {
            return "价格无效";
        }
        int amount = toInt(call.param("seckill_comm_amount"), 0);
        int personal = toInt(call.param("seckill_comm_personal_amount"), 0);
        if (amount <= 0 || personal <= 0 || personal > amount) {
            return "数量无效";
        }
        long start = toLong(call.param("seckill_comm_start_time"));
        long end = toLong(call.param("seckill_comm_end_time"));
        if (start <= 0 || end < start) {
            return "爆款秒杀起止日期无效";
        }
        return null;
    }

    private static void fill(JSONObject sale, ServiceStandIn.Call call) throws Exception {
        for (String key : KEPT) {
            sale.put(key, String.valueOf(call.param(key)));
        }
        String images = call.param("seckill_comm_images");
        sale.put("seckill_comm_images", UploadServer.addresses(images));
    }

    private static String changeStatus(Data data, ServiceStandIn.Call call, String from, String to, String wrong) throws Exception {
        Store.Account account = call.account();
        if (account == null) {
            return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
        }
        synchronized (SeckillEndpoints.class) {
            JSONObject sale = owned(data, account, call.param("seckill_comm_id"));
            if (sale == null) {
                return ServiceStandIn.fail(NO_SECKILL);
            }
            if (!from.equals(sale.getString("seckill_comm_status"))) {
                return ServiceStandIn.fail(wrong);
            }
            sale.put("seckill_comm_status", to);
            return ServiceStandIn.success().put("seckill_comm_id", sale.getInt("seckill_comm_id")).toString();
        }
    }

    private static JSONObject find(Data data, String id) throws Exception {
        for (JSONObject sale : data.seckills) {
            if (sale.getString("seckill_comm_id").equals(id) && !"0".equals(sale.getString("seckill_comm_status"))) {
                return sale;
            }
        }
        return null;
    }

    private static JSONObject owned(Data data, Store.Account account, String id) throws Exception {
        JSONObject sale = find(data, id);
        return sale != null && account.entityIds.contains(sale.getInt("entity_id")) ? sale : null;
    }

    static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
