/*
 * The stand-in service's endpoints for booking and reservations: a shop owner's booking
 * products (apiv1/product/create, update, suspend, close; listed by apiv1/product/queryproduct in
 * ShopPageEndpoints from ShopData.productDates) and reservable services (apiv1/booking/create,
 * update, suspend, close, query; listed by apiv1/booking/queryproduct from ShopData.bookServices).
 * Status 1 = on sale, 2 = suspended; a closed product leaves its list.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BookingEndpoints {

    static final String NO_PRODUCT = "商品不存在";

    private static final AtomicInteger NEXT_ID = new AtomicInteger(500);

    /** The fields each kind of product takes from create/update, besides name, images and the shop. */
    private static final String[] BOOK_FIELDS = {"product_desc", "product_price", "product_amount", "product_start_time",
        "product_end_time", "product_book_start_time", "product_book_end_time", "product_receive_start_time",
        "product_receive_end_time", "product_category_code", "product_is_book", "product_is_shipping", "product_note",
        "product_receive_time_flag"};
    private static final String[] SERVICE_FIELDS = {"product_desc", "product_price", "product_start_time", "product_end_time",
        "booking_start_time", "booking_end_time", "booking_service_start_time", "booking_service_end_time",
        "product_category_code", "product_is_home_service", "product_note", "booking_service_time_flag"};
    private static final String[] NUMBERS = {"product_start_time", "product_end_time", "product_category_code",
        "product_is_book", "product_is_shipping", "product_receive_time_flag", "product_is_home_service",
        "booking_service_time_flag"};

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        final ShopPageEndpoints.ShopData data = ShopPageEndpoints.of(store);
        for (final boolean book : new boolean[] {true, false}) {
            final Map<Integer, JSONArray> lists = book ? data.productDates : data.bookServices;
            final String path = book ? "apiv1/product/" : "apiv1/booking/";
            final String[] fields = book ? BOOK_FIELDS : SERVICE_FIELDS;

            // A new product of the signed-in owner's shop, on sale (status 1).
            s.handle(path + "create", call -> {
                JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("product_entity_id"));
                if (entity == null) {
                    return ShopPageEndpoints.notOwnShop(call);
                }
                String missing = missing(call);
                if (missing != null) {
                    return ServiceStandIn.fail(missing);
                }
                JSONObject product = new JSONObject().put("product_id", String.valueOf(NEXT_ID.getAndIncrement()))
                        .put("product_entity_id", entity.getInt("entity_id")).put("product_status", 1)
                        .put("product_gold", "0").put("product_purchased_amount", "0").put("product_keywords", "")
                        .put("product_delivery_charge", "0").put("product_delivery_charge_threshold", "0")
                        .put("product_lon", entity.optDouble("entity_lon", 0)).put("product_lat", entity.optDouble("entity_lat", 0))
                        .put("product_comment_count", "0").put("product_avg_stars", "0");
                fill(product, call, fields);
                synchronized (lists) {
                    JSONArray list = lists.get(entity.getInt("entity_id"));
                    if (list == null) {
                        list = new JSONArray();
                        lists.put(entity.getInt("entity_id"), list);
                    }
                    list.put(product);
                }
                return answer(product);
            });

            // Changes a product of the signed-in owner's shops (all fields as sent).
            s.handle(path + "update", call -> {
                JSONObject product = ownProduct(store, lists, call);
                if (product == null) {
                    return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : NO_PRODUCT);
                }
                String missing = missing(call);
                if (missing != null) {
                    return ServiceStandIn.fail(missing);
                }
                synchronized (lists) {
                    fill(product, call, fields);
                }
                return answer(product);
            });

            // Stops the sale of a product on sale (status 2).
            s.handle(path + "suspend", call -> {
                JSONObject product = ownProduct(store, lists, call);
                if (product == null) {
                    return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : NO_PRODUCT);
                }
                synchronized (lists) {
                    if (product.optInt("product_status") != 1) {
                        return ServiceStandIn.fail("商品已停售");
                    }
                    product.put("product_status", 2);
                }
                return answer(product);
            });

            // Closes (deletes) a suspended product: it leaves the shop's list.
            s.handle(path + "close", call -> {
                JSONObject product = ownProduct(store, lists, call);
                if (product == null) {
                    return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : NO_PRODUCT);
                }
                synchronized (lists) {
                    if (product.optInt("product_status") != 2) {
                        return ServiceStandIn.fail("请先停售再删除");
                    }
                    JSONArray list = lists.get(product.getInt("product_entity_id"));
                    for (int i = 0; i < list.length(); i++) {
                        if (list.getJSONObject(i) == product) {
                            list.remove(i);
                            break;
                        }
                    }
                }
                return answer(product);
            });
        }

        // One reservable service with its shop (product_entity), for anyone.
        s.handle("apiv1/booking/query", call -> {
            JSONObject product = find(data.bookServices, call.param("product_id"));
            if (product == null) {
                return ServiceStandIn.fail(NO_PRODUCT);
            }
            JSONObject view = new JSONObject(product.toString());
            JSONObject entity = store.entities.get(product.optInt("product_entity_id"));
            if (entity != null) {
                JSONObject shop = new JSONObject(entity.toString());
                shop.put("entity_avg_stars", entity.optString("entity_avg_stars", "0"));
                Store.Account owner = store.accounts.get(entity.optInt("entity_account_id"));
                shop.put("entity_country", entity.optString("entity_country", owner == null ? "cn" : owner.country));
                view.put("product_entity", shop);
            }
            view.put("distance", ShopPageEndpoints.distance(entity, call));
            return ServiceStandIn.success().put("product", view).toString();
        });
    }

    /** The error for a create/update without a name or price, or null. */
    private static String missing(ServiceStandIn.Call call) {
        if (call.param("product_name") == null || call.param("product_name").trim().isEmpty()) {
            return "商品名称不能为空";
        }
        if (call.param("product_price") == null || call.param("product_price").trim().isEmpty()) {
            return "商品价格不能为空";
        }
        return null;
    }

    private static void fill(JSONObject product, ServiceStandIn.Call call, String[] fields) throws Exception {
        product.put("product_name", call.param("product_name"));
        for (String field : fields) {
            String value = call.param(field);
            if (java.util.Arrays.asList(NUMBERS).contains(field)) {
                product.put(field, toLong(value));
            } else {
                product.put(field, value == null ? "" : value);
            }
        }
        String images = call.param("product_images");
        product.put("product_images", UploadServer.addresses(images));
    }

    private static long toLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String answer(JSONObject product) throws Exception {
        return ServiceStandIn.success().put("product_id", product.getString("product_id"))
                .put("product_last_update_time", String.valueOf(System.currentTimeMillis() / 1000)).toString();
    }

    private static JSONObject find(Map<Integer, JSONArray> lists, String id) throws Exception {
        synchronized (lists) {
            for (JSONArray list : lists.values()) {
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).optString("product_id").equals(id)) {
                        return list.getJSONObject(i);
                    }
                }
            }
        }
        return null;
    }

    /** The product of this product_id when the signed-in account owns its shop, or null. */
    private static JSONObject ownProduct(Store store, Map<Integer, JSONArray> lists, ServiceStandIn.Call call) throws Exception {
        Store.Account account = call.account();
        JSONObject product = account == null ? null : find(lists, call.param("product_id"));
        return product == null || !account.entityIds.contains(product.optInt("product_entity_id")) ? null : product;
    }
}
