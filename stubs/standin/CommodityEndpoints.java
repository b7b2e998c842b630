/*
 * The stand-in service's endpoints for S21 (commodities, cash products, cart, delivery addresses and public welfare).
 * Cash (spot) products live on the shop's JSON in Store.entities under "spot_products", in the
 * keys of the app's catalog.Product; the shop's commodity_info endpoints are ShopPageEndpoints'.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class CommodityEndpoints {

    private static final AtomicInteger nextProductId = new AtomicInteger(7001);

    static final String[] PRODUCT_KEYS = {"product_name", "product_desc", "product_price", "product_special_price",
        "product_amount", "product_start_time", "product_end_time", "product_category_code", "product_is_shipping",
        "product_note"};

    static void register(final ServiceStandIn s) {
        final Store store = s.store;

        // A new spot product of the signed-in owner's shop (product_entity_id).
        s.handle("apiv1/spotproduct/create", call -> {
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("product_entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : "店铺不存在");
            }
            if (empty(call.param("product_name")) || empty(call.param("product_price"))) {
                return ServiceStandIn.fail("商品名称和价格不能为空");
            }
            int id = nextProductId.getAndIncrement();
            JSONObject product = new JSONObject().put("product_id", "" + id)
                    .put("product_entity_id", entity.getInt("entity_id")).put("product_status", 1)
                    .put("product_purchased_amount", "0");
            fill(product, call);
            synchronized (entity) {
                JSONArray products = entity.optJSONArray("spot_products");
                if (products == null) {
                    products = new JSONArray();
                    entity.put("spot_products", products);
                }
                products.put(product);
            }
            return ServiceStandIn.success().put("product_id", "" + id)
                    .put("product_last_update_time", "" + System.currentTimeMillis() / 1000).toString();
        });

        // Changes the fields sent of one of the signed-in owner's spot products.
        s.handle("apiv1/spotproduct/update", call -> {
            JSONObject product = product(store, call.param("product_id"));
            if (product == null) {
                return ServiceStandIn.fail("商品不存在");
            }
            if (ShopPageEndpoints.ownShop(store, call, "" + product.getInt("product_entity_id")) == null) {
                return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : "无权修改该商品");
            }
            fill(product, call);
            return ServiceStandIn.success().toString();
        });

        // One page (max_id = how many the app holds, count) of a shop's spot products.
        s.handle("apiv1/spotproduct/queryproduct", call -> {
            JSONObject entity = ShopPageEndpoints.shop(store, call.param("entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail("店铺不存在");
            }
            JSONArray all = entity.optJSONArray("spot_products");
            int from = ShopPageEndpoints.toInt(call.param("max_id"));
            int count = Math.max(1, ShopPageEndpoints.toInt(call.param("count")));
            JSONArray page = new JSONArray();
            for (int i = from; all != null && i < all.length() && page.length() < count; i++) {
                page.put(all.getJSONObject(i));
            }
            return ServiceStandIn.success().put("product", page).toString();
        });

        // One spot product with its shop (product_entity).
        s.handle("apiv1/spotproduct/query", call -> {
            JSONObject product = product(store, call.param("product_id"));
            if (product == null) {
                return ServiceStandIn.fail("商品不存在");
            }
            JSONObject entity = store.entities.get(product.getInt("product_entity_id"));
            JSONObject shop = new JSONObject(entity.toString());
            shop.remove("spot_products");
            shop.remove("commodity_info");
            return ServiceStandIn.success().put("product", new JSONObject(product.toString()).put("product_entity", shop))
                    .toString();
        });
    }

    /** The spot product of this id in any shop, or null. */
    static JSONObject product(Store store, String id) throws Exception {
        if (empty(id)) {
            return null;
        }
        for (JSONObject entity : store.entities.values()) {
            JSONArray products = entity.optJSONArray("spot_products");
            for (int i = 0; products != null && i < products.length(); i++) {
                if (id.trim().equals(products.getJSONObject(i).optString("product_id"))) {
                    return products.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static void fill(JSONObject product, ServiceStandIn.Call call) throws Exception {
        for (String key : PRODUCT_KEYS) {
            if (call.param(key) != null) {
                product.put(key, call.param(key));
            }
        }
        if (call.param("product_images") != null) {
            product.put("product_images", new JSONArray(call.param("product_images")));
        }
    }

    static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
