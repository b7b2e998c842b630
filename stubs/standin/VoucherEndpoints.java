/*
 * The stand-in service's endpoints for vouchers, coupons and tickets: a shop owner creates
 * vouchers (apiv1/coupon/create; they show in the shop's list apiv1/coupon/querycoupon of
 * ShopPageEndpoints), closes them, anyone looks one up (query); a customer buys one (purchase),
 * which gives a ticket with one code (biz no) per piece, lists his tickets by state
 * (querymycoupon: 0 unused, 1 used, 2 expired) and one (querymycoupondetail), comments on a
 * voucher (createcomment, querycomments, queryyourcomments); the shop owner looks a code up
 * (scancoupon) and takes it into use (confirmcoupon), once.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VoucherEndpoints {

    static final String NO_COUPON = "代金券不存在";
    static final String NO_TICKET = "卡券不存在";

    /** One stand-in's vouchers, sold tickets and voucher comments. */
    public static class VoucherData {
        /** Vouchers by id, in the keys of the app's model2.Coupon. */
        public final Map<Integer, JSONObject> coupons = new LinkedHashMap<Integer, JSONObject>();
        /** Sold tickets: coupon_id, account_id, trade_no, trade_detail_id, codes (biz no to used flag). */
        public final List<JSONObject> tickets = new ArrayList<JSONObject>();
        /** Voucher comments in the keys of the app's coupon2.CouponComment, plus account_id. */
        public final List<JSONObject> comments = new ArrayList<JSONObject>();
        final AtomicInteger nextId = new AtomicInteger(1);
    }

    public static VoucherData of(Store store) {
        return store.area(VoucherData.class, VoucherData::new);
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        final VoucherData data = of(store);

        s.handle("apiv1/coupon/create", call -> {
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("coupon_entity_id"));
            if (entity == null) {
                return ShopPageEndpoints.notOwnShop(call);
            }
            String name = call.param("coupon_name");
            if (name == null || name.isEmpty()) {
                return ServiceStandIn.fail("请填写代金券名称");
            }
            int amount = ShopPageEndpoints.toInt(call.param("coupon_amount"));
            if (amount < 1) {
                return ServiceStandIn.fail("库存量不能小于1");
            }
            JSONArray images = UploadServer.addresses(call.param("coupon_images"));
            synchronized (data) {
                int id = data.nextId.getAndIncrement();
                JSONObject coupon = new JSONObject()
                        .put("coupon_id", String.valueOf(id)).put("coupon_name", name)
                        .put("coupon_desc", call.param("coupon_desc")).put("coupon_status", 1)
                        .put("coupon_cost_price", call.param("coupon_cost_price"))
                        .put("coupon_present_price", call.param("coupon_present_price"))
                        .put("coupon_note", call.param("coupon_note")).put("coupon_amount", amount)
                        .put("coupon_purchased_amount", 0)
                        .put("coupon_personal_amount", ShopPageEndpoints.toInt(call.param("coupon_personal_amount")))
                        .put("coupon_start_time", Long.parseLong(call.param("coupon_start_time")))
                        .put("coupon_end_time", Long.parseLong(call.param("coupon_end_time")))
                        .put("coupon_entity_id", String.valueOf(entity.getInt("entity_id")))
                        .put("coupon_images", images).put("coupon_comment_count", 0).put("coupon_avg_stars", 0);
                data.coupons.put(id, coupon);
                addToShopList(store, entity.getInt("entity_id"), coupon);
                return ServiceStandIn.success().put("coupon_id", id)
                        .put("coupon_last_update_time", System.currentTimeMillis() / 1000).toString();
            }
        });

        s.handle("apiv1/coupon/close", call -> {
            JSONObject coupon = coupon(data, call.param("coupon_id"));
            if (coupon == null) {
                return ServiceStandIn.fail(NO_COUPON);
            }
            if (ShopPageEndpoints.ownShop(store, call, coupon.getString("coupon_entity_id")) == null) {
                return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : "不是您店铺的代金券");
            }
            synchronized (data) {
                if (coupon.getInt("coupon_status") != 1) {
                    return ServiceStandIn.fail("代金券已停止");
                }
                coupon.put("coupon_status", 0);
            }
            return ServiceStandIn.success().put("coupon_id", coupon.getString("coupon_id")).toString();
        });

        // One voucher with its shop.
        s.handle("apiv1/coupon/query", call -> {
            JSONObject coupon = coupon(data, call.param("coupon_id"));
            if (coupon == null) {
                return ServiceStandIn.fail(NO_COUPON);
            }
            JSONObject answer = new JSONObject(coupon.toString());
            JSONObject entity = store.entities.get(ShopPageEndpoints.toInt(coupon.getString("coupon_entity_id")));
            answer.put("coupon_entity", entity == null ? new JSONObject() : entity).put("distance", ShopPageEndpoints.distance(entity, call));
            return ServiceStandIn.success().put("coupon", answer).toString();
        });

        // The signed-in customer buys purchase_amount pieces: a ticket with one code each.
        s.handle("apiv1/coupon/purchase", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject coupon = coupon(data, call.param("coupon_id"));
            if (coupon == null || coupon.getInt("coupon_status") != 1) {
                return ServiceStandIn.fail(NO_COUPON);
            }
            int amount = ShopPageEndpoints.toInt(call.param("purchase_amount"));
            synchronized (data) {
                int bought = 0;
                for (JSONObject t : data.tickets) {
                    if (t.getString("coupon_id").equals(coupon.getString("coupon_id")) && t.getInt("account_id") == account.id) {
                        bought += t.getJSONObject("codes").length();
                    }
                }
                if (amount < 1 || bought + amount > coupon.getInt("coupon_personal_amount")) {
                    return ServiceStandIn.fail("超过限购数量");
                }
                if (coupon.getInt("coupon_purchased_amount") + amount > coupon.getInt("coupon_amount")) {
                    return ServiceStandIn.fail("库存不足");
                }
                coupon.put("coupon_purchased_amount", coupon.getInt("coupon_purchased_amount") + amount);
                int id = data.nextId.getAndIncrement();
                JSONObject codes = new JSONObject();
                for (int i = 0; i < amount; i++) {
                    codes.put(String.format("%04d%04d", id, i + 1), false);
                }
                data.tickets.add(new JSONObject().put("coupon_id", coupon.getString("coupon_id"))
                        .put("account_id", account.id).put("trade_no", "C" + id).put("trade_detail_id", String.valueOf(id))
                        .put("purchase_time", System.currentTimeMillis() / 1000).put("codes", codes));
                return ServiceStandIn.success().put("trade_no", "C" + id)
                        .put("trade_last_update_time", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("payment_deadline", String.valueOf(System.currentTimeMillis() / 1000 + 900)).toString();
            }
        });

        // The signed-in account's tickets of one state (coupon_flag 0 unused, 1 used, 2 expired), each with its codes of that state.
        s.handle("apiv1/coupon/querymycoupon", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int flag = ShopPageEndpoints.toInt(call.param("coupon_flag"));
            int offset = ShopPageEndpoints.toInt(call.param("max_id"));
            int count = ShopPageEndpoints.toInt(call.param("count"));
            JSONArray page = new JSONArray();
            synchronized (data) {
                int seen = 0;
                for (JSONObject t : data.tickets) {
                    if (t.getInt("account_id") != account.id) {
                        continue;
                    }
                    JSONObject ticket = ticket(store, data, t, flag);
                    if (ticket.getJSONArray("coupon_biz_no").length() > 0 && seen++ >= offset && page.length() < count) {
                        page.put(ticket);
                    }
                }
            }
            return ServiceStandIn.success().put("my_coupon", page).toString();
        });

        s.handle("apiv1/coupon/querymycoupondetail", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            synchronized (data) {
                for (JSONObject t : data.tickets) {
                    if (t.getInt("account_id") == account.id && t.getString("trade_no").equals(call.param("coupon_trade_no"))
                            && t.getString("trade_detail_id").equals(call.param("coupon_trade_detail_id"))) {
                        return ServiceStandIn.success().put("my_coupon_detail", ticket(store, data, t, -1)).toString();
                    }
                }
            }
            return ServiceStandIn.fail(NO_TICKET);
        });

        // The shop owner looks up a customer's code: the voucher as bought, while unused.
        s.handle("apiv1/coupon/scancoupon", call -> ownCode(store, data, call, false));
        // The shop owner takes the code into use, once.
        s.handle("apiv1/coupon/confirmcoupon", call -> ownCode(store, data, call, true));

        // A comment of the signed-in account on a voucher (the app sends the voucher id as trade_no).
        s.handle("apiv1/coupon/createcomment", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject coupon = coupon(data, call.param("trade_no"));
            if (coupon == null) {
                return ServiceStandIn.fail(NO_COUPON);
            }
            String content = call.param("comment_content");
            if (content == null || content.trim().isEmpty()) {
                return ServiceStandIn.fail("评论内容不能为空");
            }
            double star = Double.parseDouble(call.param("comment_star"));
            synchronized (data) {
                int id = data.nextId.getAndIncrement();
                data.comments.add(new JSONObject().put("coupon_comment_id", id)
                        .put("coupon_id", coupon.getInt("coupon_id")).put("coupon_entity_id", coupon.getString("coupon_entity_id"))
                        .put("comment_content", content).put("comment_star", star)
                        .put("comment_create_date", System.currentTimeMillis() / 1000)
                        .put("comment_user_name", account.userName).put("account_id", account.id));
                int n = coupon.getInt("coupon_comment_count");
                coupon.put("coupon_avg_stars", (coupon.getDouble("coupon_avg_stars") * n + star) / (n + 1));
                coupon.put("coupon_comment_count", n + 1);
                return ServiceStandIn.success().put("coupon_comment_id", id)
                        .put("coupon_comment_last_update_time", System.currentTimeMillis() / 1000).toString();
            }
        });

        // A voucher's comments, newest first, from offset max_id.
        s.handle("apiv1/coupon/querycomments", call -> comments(data, call, null));
        // The signed-in account's comments on a voucher.
        s.handle("apiv1/coupon/queryyourcomments", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            return comments(data, call, call.account());
        });
    }

    /** Adds the voucher to the shop's list that apiv1/coupon/querycoupon answers. */
    static void addToShopList(Store store, int entityId, JSONObject coupon) {
        Map<Integer, JSONArray> lists = ShopPageEndpoints.of(store).coupons;
        synchronized (lists) {
            JSONArray list = lists.get(entityId);
            if (list == null) {
                list = new JSONArray();
                lists.put(entityId, list);
            }
            list.put(coupon);
        }
    }

    private static JSONObject coupon(VoucherData data, String id) {
        synchronized (data) {
            return data.coupons.get(ShopPageEndpoints.toInt(id));
        }
    }

    /** A sold ticket in the keys of the app's coupon2.Coupon, with its codes of one state (-1: all). */
    private static JSONObject ticket(Store store, VoucherData data, JSONObject t, int flag) throws Exception {
        JSONObject coupon = data.coupons.get(ShopPageEndpoints.toInt(t.getString("coupon_id")));
        boolean expired = coupon.getLong("coupon_end_time") * 1000L < System.currentTimeMillis();
        JSONArray codes = new JSONArray();
        JSONObject all = t.getJSONObject("codes");
        for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
            String code = it.next();
            boolean used = all.getBoolean(code);
            int state = used ? 1 : expired ? 2 : 0;
            if (flag < 0 || flag == state) {
                codes.put(code);
            }
        }
        JSONObject entity = store.entities.get(ShopPageEndpoints.toInt(coupon.getString("coupon_entity_id")));
        return new JSONObject().put("coupon_id", coupon.getString("coupon_id")).put("coupon_name", coupon.getString("coupon_name"))
                .put("coupon_desc", coupon.optString("coupon_desc")).put("coupon_count", String.valueOf(all.length()))
                .put("coupon_purchase_amount", String.valueOf(all.length()))
                .put("coupon_face_value", coupon.getString("coupon_cost_price"))
                .put("coupon_cost_price", coupon.getString("coupon_cost_price"))
                .put("coupon_present_price", coupon.getString("coupon_present_price"))
                .put("coupon_pay_flag", "1").put("coupon_purchase_time", new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm")
                        .format(new java.util.Date(t.getLong("purchase_time") * 1000L)))
                .put("coupon_start_time", coupon.getLong("coupon_start_time")).put("coupon_end_time", coupon.getLong("coupon_end_time"))
                .put("coupon_images", coupon.getJSONArray("coupon_images"))
                .put("coupon_entity_id", ShopPageEndpoints.toInt(coupon.getString("coupon_entity_id")))
                .put("coupon_entity_name", entity == null ? "" : entity.optString("entity_name"))
                .put("coupon_entity_phone", entity == null ? "" : entity.optString("entity_phone_no"))
                .put("coupon_entity_account_id", entity == null ? 0 : entity.optInt("entity_account_id"))
                .put("coupon_status", String.valueOf(coupon.getInt("coupon_status")))
                .put("coupon_trade_no", t.getString("trade_no")).put("coupon_trade_detail_id", t.getString("trade_detail_id"))
                .put("coupon_biz_no", codes);
    }

    /** Scan (use=false) or take into use (use=true) a code of a voucher of the signed-in owner's shop. */
    private static String ownCode(Store store, VoucherData data, ServiceStandIn.Call call, boolean use) throws Exception {
        if (call.account() == null) {
            return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
        }
        String code = call.param("coupon_biz_no");
        synchronized (data) {
            for (JSONObject t : data.tickets) {
                JSONObject codes = t.getJSONObject("codes");
                if (code == null || !codes.has(code)) {
                    continue;
                }
                JSONObject coupon = data.coupons.get(ShopPageEndpoints.toInt(t.getString("coupon_id")));
                if (ShopPageEndpoints.ownShop(store, call, coupon.getString("coupon_entity_id")) == null) {
                    return ServiceStandIn.fail("不是您店铺的代金券");
                }
                if (codes.getBoolean(code)) {
                    return ServiceStandIn.fail("该卡券已使用");
                }
                if (coupon.getLong("coupon_end_time") * 1000L < System.currentTimeMillis()) {
                    return ServiceStandIn.fail("该卡券已过期");
                }
                if (use) {
                    codes.put(code, true);
                }
                return ServiceStandIn.success().put("confirm_coupon", new JSONObject()
                        .put("coupon_name", coupon.getString("coupon_name")).put("coupon_desc", coupon.optString("coupon_desc"))
                        .put("coupon_cost_price", coupon.getString("coupon_cost_price"))
                        .put("coupon_trade_price", coupon.getString("coupon_present_price")).put("coupon_trade_gold", "0")
                        .put("coupon_pay_flag", "1").put("coupon_start_time", coupon.getLong("coupon_start_time"))
                        .put("coupon_end_time", coupon.getLong("coupon_end_time"))
                        .put("coupon_images", coupon.getJSONArray("coupon_images")).put("coupon_biz_no", code)).toString();
            }
        }
        return ServiceStandIn.fail(NO_TICKET);
    }

    private static String comments(VoucherData data, ServiceStandIn.Call call, Store.Account only) throws Exception {
        int couponId = ShopPageEndpoints.toInt(call.param("coupon_id"));
        int offset = ShopPageEndpoints.toInt(call.param("max_id"));
        int count = call.param("count") == null ? Integer.MAX_VALUE : ShopPageEndpoints.toInt(call.param("count"));
        JSONArray page = new JSONArray();
        synchronized (data) {
            int seen = 0;
            for (int i = data.comments.size() - 1; i >= 0; i--) {
                JSONObject c = data.comments.get(i);
                if (c.getInt("coupon_id") == couponId && (only == null || c.getInt("account_id") == only.id)
                        && seen++ >= offset && page.length() < count) {
                    page.put(new JSONObject(c.toString()).put("comment_type", only == null ? "all_comments" : "my_comments"));
                }
            }
        }
        return ServiceStandIn.success().put("comments", page).toString();
    }
}
