/*
 * The stand-in service's endpoints for the shop page (My Business tab): a shop's latest
 * public messages, hot products, follows, last trade comment, its commodities (the images list
 * "commodity_info" of the shop: update, delete, order) and the shop page's promotion lists
 * (coupons, booking products, book-service products). The shop itself is answered by
 * EntityEndpoints (apiv1/entity/query?entity_id=). Commodities and spot products live on the
 * shop's JSON in Store.entities (keys commodity_info, spot_products, last_comment, counts); the
 * rest is kept per stand-in in a ShopData.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ShopPageEndpoints {

    static final String NO_SHOP = "店铺不存在";

    /** The shop page's data of one stand-in, by shop (entity) id. */
    public static class ShopData {
        /** Public messages: id, entity_id, message_type, message_content (JSON text). */
        public final Map<Integer, List<JSONObject>> publicMessages = new LinkedHashMap<Integer, List<JSONObject>>();
        /** Follows: for each shop, its followers' account ids. */
        public final Map<Integer, Set<Integer>> followers = new LinkedHashMap<Integer, Set<Integer>>();
        /** Every follow or unfollow as the record apiv1/entity/queryfollow gives back, oldest first. */
        public final List<JSONObject> followRecords = new ArrayList<JSONObject>();
        /** Lists answered as they are: coupons (coupon/querycoupon), product dates (product/queryproduct), book services (booking/queryproduct). */
        public final Map<Integer, JSONArray> coupons = new LinkedHashMap<Integer, JSONArray>();
        public final Map<Integer, JSONArray> productDates = new LinkedHashMap<Integer, JSONArray>();
        public final Map<Integer, JSONArray> bookServices = new LinkedHashMap<Integer, JSONArray>();
        final AtomicInteger nextId = new AtomicInteger(1);
    }

    /** The shop page's data kept beside this store. */
    public static ShopData of(Store store) {
        return store.area(ShopData.class, ShopData::new);
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        final ShopData data = of(store);

        // A new public message of the signed-in owner's shop; it shows in the shop's latest list.
        s.handle("apiv1/publicmsg/create", call -> {
            JSONObject entity = ownShop(store, call, call.param("entity_id"));
            if (entity == null) {
                return notOwnShop(call);
            }
            String content = call.param("message_content");
            if (content == null || content.isEmpty()) {
                return ServiceStandIn.fail("消息内容不能为空");
            }
            JSONObject message = new JSONObject()
                    .put("id", String.valueOf(data.nextId.getAndIncrement()))
                    .put("entity_id", entity.getInt("entity_id"))
                    .put("message_type", call.param("message_type") == null ? "0" : call.param("message_type"))
                    .put("message_content", content);
            synchronized (data) {
                list(data.publicMessages, entity.getInt("entity_id")).add(message);
            }
            return ServiceStandIn.success().put("message_id", message.getString("id")).toString();
        });

        // The shop's latest public messages, newest first.
        s.handle("apiv1/entity/querylatest", call -> {
            JSONObject entity = shop(store, call.param("entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail(NO_SHOP);
            }
            JSONArray latest = new JSONArray();
            synchronized (data) {
                List<JSONObject> messages = list(data.publicMessages, entity.getInt("entity_id"));
                for (int i = messages.size() - 1; i >= 0; i--) {
                    latest.put(new JSONObject().put("type", "public").put("public_message", messages.get(i)));
                }
            }
            return ServiceStandIn.success().put("latest", latest).toString();
        });

        // Up to three of the shop's spot products, each as the shop with that one product.
        s.handle("apiv1/entity/hotproduct", call -> {
            JSONObject entity = shop(store, call.param("entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail(NO_SHOP);
            }
            JSONArray products = entity.optJSONArray("spot_products");
            JSONArray entities = new JSONArray();
            for (int i = 0; products != null && i < products.length() && i < 3; i++) {
                JSONObject item = new JSONObject(entity.toString());
                item.put("spot_products", new JSONArray().put(products.getJSONObject(i)));
                entities.put(item);
            }
            return ServiceStandIn.success().put("entities", entities).toString();
        });

        // Follow (follow_entity=true) or unfollow a shop; the shop's entity_follow_count follows.
        s.handle("apiv1/entity/follow", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject entity = shop(store, call.param("entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail(NO_SHOP);
            }
            int id = entity.getInt("entity_id");
            boolean follow = "true".equalsIgnoreCase(call.param("follow_entity"));
            synchronized (data) {
                Set<Integer> followers = data.followers.get(id);
                if (followers == null) {
                    followers = new LinkedHashSet<Integer>();
                    data.followers.put(id, followers);
                }
                if (follow ? !followers.add(account.id) : !followers.remove(account.id)) {
                    return ServiceStandIn.fail(follow ? "已关注该店铺" : "未关注该店铺");
                }
                entity.put("entity_follow_count", followers.size());
                int version = data.followRecords.size() + 1;
                data.followRecords.add(new JSONObject()
                        .put("account_id", account.id)
                        .put("entity_id", id)
                        .put("version_no", version)
                        .put("create_date", (int) (System.currentTimeMillis() / 1000))
                        .put("follow_status", follow ? 1 : 0));
                return ServiceStandIn.success().put("account_follow_version_no", String.valueOf(version)).toString();
            }
        });

        // The signed-in account's follow records newer than account_follow_version_no, each with its shop.
        s.handle("apiv1/entity/queryfollow", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int after = toInt(call.param("account_follow_version_no"));
            int max = call.param("max_count") == null ? 10 : toInt(call.param("max_count"));
            JSONArray records = new JSONArray();
            synchronized (data) {
                for (JSONObject record : data.followRecords) {
                    if (record.getInt("account_id") == account.id && record.getInt("version_no") > after
                            && records.length() < max) {
                        records.put(new JSONObject(record.toString())
                                .put("entity", store.entities.get(record.getInt("entity_id"))));
                    }
                }
            }
            return ServiceStandIn.success().put("follow_records", records).toString();
        });

        // The shop's last trade comment with the shop's comment totals.
        s.handle("apiv1/entity/querylastcomment", call -> {
            JSONObject entity = shop(store, call.param("entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail(NO_SHOP);
            }
            JSONObject comment = entity.optJSONObject("last_comment");
            if (comment == null) {
                return ServiceStandIn.fail("暂无评价");
            }
            JSONObject answer = ServiceStandIn.success();
            for (java.util.Iterator<String> keys = comment.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put(key, comment.get(key));
            }
            return answer.put("entity_id", entity.getInt("entity_id"))
                    .put("entity_comment_count", entity.optInt("entity_comment_count"))
                    .put("entity_comment_total_stars", entity.optInt("entity_comment_total_stars"))
                    .toString();
        });

        // Adds (commodity_id 0) or changes one commodity of the signed-in owner's shop.
        s.handle("apiv1/entity/commodityinfoupdate", call -> {
            JSONObject entity = ownShop(store, call, call.param("commodity_entity_id"));
            if (entity == null) {
                return notOwnShop(call);
            }
            synchronized (entity) {
                JSONArray commodities = commodities(entity);
                int id = toInt(call.param("commodity_id"));
                JSONObject commodity = null;
                for (int i = 0; i < commodities.length(); i++) {
                    if (commodities.getJSONObject(i).getInt("commodity_id") == id) {
                        commodity = commodities.getJSONObject(i);
                    }
                }
                if (commodity == null) {
                    if (id != 0) {
                        return ServiceStandIn.fail("商品不存在");
                    }
                    if (call.param("img_normal") == null) {
                        return ServiceStandIn.fail("商品图片不能为空");
                    }
                    id = 100 * entity.getInt("entity_id") + data.nextId.getAndIncrement();
                    commodity = new JSONObject().put("commodity_id", id).put("commodity_seq", commodities.length() + 1)
                            .put("img_desc", "").put("commodity_price", "");
                    commodities.put(commodity);
                }
                if (call.param("commodity_desc") != null) {
                    commodity.put("img_desc", call.param("commodity_desc"));
                }
                if (call.param("commodity_price") != null) {
                    commodity.put("commodity_price", call.param("commodity_price"));
                }
                if (call.param("img_normal") != null) {
                    commodity.put("img_normal", call.param("img_normal")).put("img_thumb", call.param("img_normal"));
                }
                return ServiceStandIn.success().put("commodity_id", id).toString();
            }
        });

        // Deletes the commodities (commodity_ids, comma separated) of the signed-in account's shops.
        s.handle("apiv1/entity/commoditydelete", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            Set<Integer> ids = idSet(call.param("commodity_ids"));
            if (ids.isEmpty()) {
                return ServiceStandIn.fail("请选择要删除的商品");
            }
            int removed = 0;
            for (int entityId : account.entityIds) {
                JSONObject entity = store.entities.get(entityId);
                synchronized (entity) {
                    JSONArray kept = new JSONArray();
                    JSONArray commodities = commodities(entity);
                    for (int i = 0; i < commodities.length(); i++) {
                        if (ids.contains(commodities.getJSONObject(i).getInt("commodity_id"))) {
                            removed++;
                        } else {
                            kept.put(commodities.getJSONObject(i));
                        }
                    }
                    entity.put("commodity_info", kept);
                }
            }
            return removed == ids.size() ? ServiceStandIn.success().toString() : ServiceStandIn.fail("商品不存在");
        });

        // Puts the shop's commodities in the order of commodity_ids (each once, all of them).
        s.handle("apiv1/entity/commoditysequpdate", call -> {
            JSONObject entity = ownShop(store, call, call.param("commodity_entity_id"));
            if (entity == null) {
                return notOwnShop(call);
            }
            synchronized (entity) {
                JSONArray commodities = commodities(entity);
                Map<Integer, JSONObject> byId = new LinkedHashMap<Integer, JSONObject>();
                for (int i = 0; i < commodities.length(); i++) {
                    byId.put(commodities.getJSONObject(i).getInt("commodity_id"), commodities.getJSONObject(i));
                }
                Set<Integer> order = idSet(call.param("commodity_ids"));
                if (!order.equals(byId.keySet())) {
                    return ServiceStandIn.fail("商品列表不符");
                }
                JSONArray sorted = new JSONArray();
                for (int id : order) {
                    sorted.put(byId.get(id).put("commodity_seq", sorted.length() + 1));
                }
                entity.put("commodity_info", sorted);
            }
            return ServiceStandIn.success().toString();
        });

        s.handle("apiv1/coupon/querycoupon", call -> promotions(store, data.coupons, call, "coupons"));
        s.handle("apiv1/product/queryproduct", call -> promotions(store, data.productDates, call, "product"));
        s.handle("apiv1/booking/queryproduct", call -> promotions(store, data.bookServices, call, "product"));
    }

    private static String promotions(Store store, Map<Integer, JSONArray> lists, ServiceStandIn.Call call, String key)
            throws Exception {
        JSONObject entity = shop(store, call.param("entity_id"));
        if (entity == null) {
            return ServiceStandIn.fail(NO_SHOP);
        }
        JSONArray list;
        synchronized (lists) {
            list = lists.get(entity.getInt("entity_id"));
        }
        return ServiceStandIn.success().put(key, list == null ? new JSONArray() : list).toString();
    }

    /** The shop of this id, or null. */
    static JSONObject shop(Store store, String id) {
        int entityId = toInt(id);
        return entityId == 0 ? null : store.entities.get(entityId);
    }

    /** How far the caller's position (lat, lng) is from the shop, as the detail screens show it; null without both. */
    static String distance(JSONObject entity, ServiceStandIn.Call call) {
        JSONObject at = entity == null ? null : entity.optJSONObject("entity_location");
        try {
            return at == null ? null : TaskEndpoints.distanceText(TaskEndpoints.meters(Double.parseDouble(call.param("lat")),
                    Double.parseDouble(call.param("lng")), at.getDouble("lat"), at.getDouble("lng")));
        } catch (Exception e) {
            return null;
        }
    }

    /** The shop of this id when the signed-in account owns it, or null. */
    static JSONObject ownShop(Store store, ServiceStandIn.Call call, String id) {
        Store.Account account = call.account();
        JSONObject entity = shop(store, id);
        return account == null || entity == null || !account.entityIds.contains(toInt(id)) ? null : entity;
    }

    /** The error reply when ownShop found no shop of the caller's: not signed in, or not its shop. */
    static String notOwnShop(ServiceStandIn.Call call) {
        return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : NO_SHOP);
    }

    static JSONArray commodities(JSONObject entity) throws Exception {
        JSONArray commodities = entity.optJSONArray("commodity_info");
        if (commodities == null) {
            commodities = new JSONArray();
            entity.put("commodity_info", commodities);
        }
        return commodities;
    }

    private static <T> List<T> list(Map<Integer, List<T>> map, int key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<T>();
            map.put(key, list);
        }
        return list;
    }

    private static Set<Integer> idSet(String ids) {
        Set<Integer> set = new LinkedHashSet<Integer>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    set.add(toInt(id.split("=")[0].trim()));
                }
            }
        }
        return set;
    }

    static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
