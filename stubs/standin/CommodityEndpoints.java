/*
 * The stand-in service's endpoints for commodities, cash products, cart, delivery addresses and public welfare.
 * Cash (spot) products live on the shop's JSON in Store.entities under "spot_products", in the
 * keys of the app's catalog.Product; the shop's commodity_info endpoints are ShopPageEndpoints'.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CommodityEndpoints {

    private static final AtomicInteger nextProductId = new AtomicInteger(7001);
    private static final AtomicInteger nextAddressId = new AtomicInteger(501);
    private static final AtomicInteger nextCartId = new AtomicInteger(3001);

    /** Each account's cart items: cart_id, product_id, entity_id, amount, is_delivery, type. */
    private static final Map<Store.Account, List<JSONObject>> carts =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Store.Account, List<JSONObject>>());

    /** Each account's delivery addresses, in the keys of the app's comment.DeliveryAddress. */
    private static final Map<Store.Account, List<JSONObject>> deliveryAddresses =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Store.Account, List<JSONObject>>());

    /** One stand-in's public welfare (charity) projects, in the keys of the app's catalog2.Product2. */
    static class Welfares {
        final List<JSONObject> list = java.util.Collections.synchronizedList(new ArrayList<JSONObject>());
    }

    public static List<JSONObject> welfares(Store store) {
        return store.area(Welfares.class, Welfares::new).list;
    }

    static final String[] PRODUCT_KEYS = {"product_name", "product_desc", "product_price", "product_special_price",
        "product_amount", "product_start_time", "product_end_time", "product_category_code", "product_is_shipping",
        "product_note"};

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        registerDeliveryAddresses(s);
        registerCart(s);

        // The order confirmation of one spot product (the order form's "buy now"), shaped like the cart's.
        s.handle("apiv1/seckill/purchaseconfirm", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            String type = call.param("product_type");
            boolean welfare = "public-welfare".equals(type);
            JSONObject product = welfare ? welfare(store, call.param("product_id")) : product(store, call.param("product_id"));
            int amount = ShopPageEndpoints.toInt(call.param("purchase_amount"));
            if (product == null || !(welfare || "spot-product".equals(type))) {
                return ServiceStandIn.fail("商品不存在");
            }
            if (amount <= 0) {
                return ServiceStandIn.fail("购买数量无效");
            }
            JSONObject item = new JSONObject().put("cart_id", "").put("product_id", product.getString("product_id"))
                    .put("entity_id", welfare ? ShopPageEndpoints.toInt(call.param("product_entity_id")) : product.getInt("product_entity_id"))
                    .put("amount", amount).put("is_delivery", "1".equals(call.param("product_is_delivery")) ? "1" : "0").put("type", type);
            List<JSONObject> items = new ArrayList<JSONObject>();
            items.add(item);
            return ServiceStandIn.success().put("cart_products", summaries(store, items))
                    .put("total_cash", price(store, item) * amount).put("total_gold", "0")
                    .put("is_select_delivery_addr", "1".equals(item.getString("is_delivery")) ? 1 : 0).toString();
        });

        // Buys a spot product (or a public welfare project) of a shop: an unpaid order while stock lasts.
        s.handle("apiv1/spotproduct/purchase", call -> {
            Store.Account buyer = call.account();
            if (buyer == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject product = product(store, call.param("product_id"));
            String type = "spot-product";
            if (product == null) {
                product = welfare(store, call.param("product_id"));
                type = "public-welfare";
            }
            JSONObject entity = ShopPageEndpoints.shop(store, call.param("entity_id"));
            int amount = ShopPageEndpoints.toInt(call.param("purchase_amount"));
            if (product == null || entity == null) {
                return ServiceStandIn.fail("商品不存在");
            }
            if (amount <= 0) {
                return ServiceStandIn.fail("购买数量无效");
            }
            String addressId = call.param("delivery_addr_id");
            if (addressId != null && !"0".equals(addressId) && !hasAddress(buyer, addressId)) {
                return ServiceStandIn.fail("请选择收货地址");
            }
            JSONObject bought = new JSONObject(product.toString());
            synchronized (product) {
                int stock = ShopPageEndpoints.toInt(product.optString("product_amount"));
                int sold = ShopPageEndpoints.toInt(product.optString("product_purchased_amount"));
                if (product.has("product_amount") && stock - sold < amount) {
                    return ServiceStandIn.fail("库存不足");
                }
                product.put("product_purchased_amount", "" + (sold + amount));
            }
            String special = bought.optString("product_special_price", "");
            if (!empty(special)) {
                bought.put("product_price", special);
            }
            JSONObject order = OrderEndpoints.purchase(store, buyer, entity, bought, amount, type);
            return ServiceStandIn.success().put("trade_no", order.getString("trade_no"))
                    .put("payment_deadline", "" + order.getLong("trade_payment_deadline"))
                    .put("trade_last_update_time", "" + System.currentTimeMillis() / 1000).toString();
        });

        // One page (max_id = how many the app holds, count) of the public welfare projects.
        s.handle("apiv1/spotproduct/querypublicwelfarelist", call -> {
            List<JSONObject> all = welfares(store);
            int from = ShopPageEndpoints.toInt(call.param("max_id"));
            int count = Math.max(1, ShopPageEndpoints.toInt(call.param("count")));
            JSONArray page = new JSONArray();
            synchronized (all) {
                for (int i = from; i < all.size() && page.length() < count; i++) {
                    page.put(all.get(i));
                }
            }
            return ServiceStandIn.success().put("public_welfares", page).toString();
        });
        s.handle("apiv1/spotproduct/querypublicwelfare", call -> {
            List<JSONObject> all = welfares(store);
            synchronized (all) {
                for (JSONObject welfare : all) {
                    if (welfare.optString("product_id").equals(call.param("product_id"))) {
                        return ServiceStandIn.success().put("public_welfare", welfare).toString();
                    }
                }
            }
            return ServiceStandIn.fail("项目不存在");
        });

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
                    .put("product_purchased_amount", "0").put("product_images", new JSONArray());
            // Every key the shop's parser (EntityDetail) reads: what the form sent, else the shop's
            // own delivery settings and location, else "" or 0.
            JSONObject location = entity.optJSONObject("entity_location");
            product.put("product_gold", "0").put("product_keywords", "").put("product_desc", "").put("product_special_price", "")
                    .put("product_amount", "0").put("product_start_time", 0).put("product_end_time", 0).put("product_category_code", 0)
                    .put("product_is_shipping", 0).put("product_note", "")
                    .put("product_delivery_charge_threshold", entity.optString("entity_delivery_charge_threshold", "0"))
                    .put("product_delivery_charge", entity.optString("entity_delivery_charge", "0"))
                    .put("product_delivery_range", entity.optString("entity_delivery_range", "0"))
                    .put("product_lon", location == null ? 0 : location.optDouble("lng", 0))
                    .put("product_lat", location == null ? 0 : location.optDouble("lat", 0));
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
            JSONObject location = entity.optJSONObject("entity_location");
            JSONObject answer = new JSONObject(product.toString()).put("product_entity", shop)
                    .put("distance", ShopPageEndpoints.distance(entity, call));
            int comments = 0;
            double stars = 0;
            OrderEndpoints.Data orders = OrderEndpoints.of(store);
            synchronized (OrderEndpoints.class) {
                for (JSONObject c : orders.productComments) {
                    if ("spotproduct".equals(c.optString("kind")) && answer.getString("product_id").equals("" + c.optInt("product_id"))) {
                        comments++;
                        stars += c.optDouble("comment_star", 0);
                    }
                }
            }
            answer.put("product_comment_count", "" + comments).put("product_avg_stars", "" + (comments == 0 ? 0 : stars / comments));
            int shopComments = entity.optInt("entity_comment_count");
            shop.put("entity_avg_stars", "" + (shopComments == 0 ? 0 : entity.optDouble("entity_comment_total_stars", 0) / shopComments))
                    .put("entity_category_code", ShopPageEndpoints.toInt(entity.optString("entity_category")));
            if (location != null && !answer.has("product_lat")) {
                answer.put("product_lat", location.optDouble("lat")).put("product_lon", location.optDouble("lng"));
            }
            return ServiceStandIn.success().put("product", answer).toString();
        });
    }

    /** The signed-in account's delivery addresses: query, create, update, delete (apiv1/seckill/*deliveryaddr). */
    private static void registerDeliveryAddresses(ServiceStandIn s) {
        s.handle("apiv1/seckill/querydeliveryaddr", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            List<JSONObject> list = addresses(call.account());
            synchronized (list) {
                return ServiceStandIn.success().put("delivery_addrs", new JSONArray(list)).toString();
            }
        });
        s.handle("apiv1/seckill/createdeliveryaddr", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            if (empty(call.param("delivery_consignee")) || empty(call.param("delivery_contact"))
                    || empty(call.param("delivery_full_addr"))) {
                return ServiceStandIn.fail("收货人、电话和地址不能为空");
            }
            List<JSONObject> list = addresses(call.account());
            String id = "" + nextAddressId.getAndIncrement();
            JSONObject address = new JSONObject().put("delivery_addr_id", id).put("delivery_is_default", "0");
            synchronized (list) {
                list.add(address);
                fillAddress(list, address, call);
            }
            return ServiceStandIn.success().put("delivery_addr_id", id).toString();
        });
        s.handle("apiv1/seckill/updatedeliveryaddr", call -> {
            JSONObject address = address(call);
            if (address == null) {
                return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : "地址不存在");
            }
            List<JSONObject> list = addresses(call.account());
            synchronized (list) {
                fillAddress(list, address, call);
            }
            return ServiceStandIn.success().put("delivery_addr_id", address.getString("delivery_addr_id")).toString();
        });
        s.handle("apiv1/seckill/deletedeliveryaddr", call -> {
            JSONObject address = address(call);
            if (address == null) {
                return ServiceStandIn.fail(call.account() == null ? AccountEndpoints.NOT_SIGNED_IN : "地址不存在");
            }
            List<JSONObject> list = addresses(call.account());
            synchronized (list) {
                list.remove(address);
            }
            return ServiceStandIn.success().toString();
        });
    }

    /** The account's delivery addresses (kept in this list; tests seed it). */
    public static List<JSONObject> addresses(Store.Account account) {
        synchronized (deliveryAddresses) {
            List<JSONObject> list = deliveryAddresses.get(account);
            if (list == null) {
                list = new ArrayList<JSONObject>();
                deliveryAddresses.put(account, list);
            }
            return list;
        }
    }

    /** The signed-in account's address of delivery_addr_id, or null. */
    private static JSONObject address(ServiceStandIn.Call call) {
        if (call.account() == null) {
            return null;
        }
        List<JSONObject> list = addresses(call.account());
        synchronized (list) {
            for (JSONObject address : list) {
                if (address.optString("delivery_addr_id").equals(call.param("delivery_addr_id"))) {
                    return address;
                }
            }
        }
        return null;
    }

    /** Sets the fields sent; "1" as delivery_is_default makes it the only default address. */
    private static void fillAddress(List<JSONObject> list, JSONObject address, ServiceStandIn.Call call) throws Exception {
        for (String key : new String[] {"delivery_consignee", "delivery_contact", "delivery_full_addr"}) {
            if (!empty(call.param(key))) {
                address.put(key, call.param(key));
            }
        }
        if ("1".equals(call.param("delivery_is_default"))) {
            for (JSONObject other : list) {
                other.put("delivery_is_default", "0");
            }
            address.put("delivery_is_default", "1");
        }
    }

    /** The signed-in account's cart: add, query, change/delete, confirm and purchase (unpaid orders). */
    private static void registerCart(ServiceStandIn s) {
        final Store store = s.store;
        s.handle("apiv1/cart/create", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject product = product(store, call.param("cart_product_id"));
            int amount = ShopPageEndpoints.toInt(call.param("cart_product_amount"));
            if (product == null || amount <= 0) {
                return ServiceStandIn.fail(product == null ? "商品不存在" : "购买数量无效");
            }
            List<JSONObject> cart = cart(call.account());
            String id = "" + nextCartId.getAndIncrement();
            synchronized (cart) {
                cart.add(new JSONObject().put("cart_id", id).put("product_id", product.getString("product_id"))
                        .put("entity_id", product.getInt("product_entity_id")).put("amount", amount)
                        .put("is_delivery", "1".equals(call.param("cart_is_delivery")) ? "1" : "0")
                        .put("type", String.valueOf(call.param("cart_product_type"))));
                return ServiceStandIn.success().put("cart_id", id).put("cart_product_amount", cart.size()).toString();
            }
        });
        s.handle("apiv1/cart/querycart", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            List<JSONObject> cart = cart(call.account());
            synchronized (cart) {
                return ServiceStandIn.success().put("cart_products", summaries(store, cart))
                        .put("cart_product_amount", cart.size()).put("account_is_special_skill", "0").toString();
            }
        });
        s.handle("apiv1/cart/update", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONArray actions = new JSONArray(call.body);
            List<JSONObject> cart = cart(call.account());
            synchronized (cart) {
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    JSONArray ids = action.getJSONArray("cart_ids");
                    for (int j = 0; j < ids.length(); j++) {
                        boolean update = "update".equals(action.optString("action_type"));
                        String id = update ? ids.getJSONObject(j).optString("cart_id") : ids.optString(j);
                        JSONObject item = cartItem(cart, id);
                        if (item == null) {
                            return ServiceStandIn.fail("购物车商品不存在");
                        }
                        if (update) {
                            item.put("amount", ShopPageEndpoints.toInt(ids.getJSONObject(j).optString("cart_product_amount")));
                        } else {
                            cart.remove(item);
                        }
                    }
                }
            }
            return ServiceStandIn.success().toString();
        });
        s.handle("apiv1/cart/purchaseconfirm", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            List<JSONObject> cart = cart(call.account());
            synchronized (cart) {
                List<JSONObject> chosen = chosen(cart, new JSONArray(call.body));
                if (chosen == null) {
                    return ServiceStandIn.fail("购物车商品不存在");
                }
                double total = 0;
                int delivery = 0;
                for (JSONObject item : chosen) {
                    total += price(store, item) * item.getInt("amount");
                    delivery |= "1".equals(item.getString("is_delivery")) ? 1 : 0;
                }
                return ServiceStandIn.success().put("cart_products", summaries(store, chosen))
                        .put("total_cash", total).put("total_gold", "0").put("is_select_delivery_addr", delivery).toString();
            }
        });
        s.handle("apiv1/cart/purchase", call -> {
            Store.Account buyer = call.account();
            if (buyer == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject body = new JSONObject(call.body);
            List<JSONObject> cart = cart(buyer);
            synchronized (cart) {
                List<JSONObject> chosen = chosen(cart, body.getJSONArray("purchase_products"));
                if (chosen == null || chosen.isEmpty()) {
                    return ServiceStandIn.fail("购物车商品不存在");
                }
                for (JSONObject item : chosen) {
                    if ("1".equals(item.getString("is_delivery")) && !hasAddress(buyer, body.optString("delivery_addr_id"))) {
                        return ServiceStandIn.fail("请选择收货地址");
                    }
                }
                JSONArray tradeNos = new JSONArray();
                for (JSONObject item : chosen) {
                    JSONObject product = new JSONObject(product(store, item.getString("product_id")).toString());
                    product.put("product_price", "" + price(store, item));
                    JSONObject order = OrderEndpoints.purchase(store, buyer, store.entities.get(item.getInt("entity_id")),
                            product, item.getInt("amount"), item.getString("type"));
                    tradeNos.put(order.getString("trade_no"));
                    cart.remove(item);
                }
                return ServiceStandIn.success().put("trade_nos", tradeNos)
                        .put("payment_deadline", System.currentTimeMillis() / 1000 + 900).toString();
            }
        });
    }

    /** The account's cart items (kept in this list). */
    public static List<JSONObject> cart(Store.Account account) {
        synchronized (carts) {
            List<JSONObject> list = carts.get(account);
            if (list == null) {
                list = new ArrayList<JSONObject>();
                carts.put(account, list);
            }
            return list;
        }
    }

    private static JSONObject cartItem(List<JSONObject> cart, String id) {
        for (JSONObject item : cart) {
            if (item.optString("cart_id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The cart items named by [{cart_entity_id, cart_ids}], or null when one is not in the cart. */
    private static List<JSONObject> chosen(List<JSONObject> cart, JSONArray groups) throws Exception {
        List<JSONObject> chosen = new ArrayList<JSONObject>();
        for (int i = 0; i < groups.length(); i++) {
            JSONArray ids = groups.getJSONObject(i).getJSONArray("cart_ids");
            for (int j = 0; j < ids.length(); j++) {
                JSONObject item = cartItem(cart, ids.optString(j));
                if (item == null) {
                    return null;
                }
                chosen.add(item);
            }
        }
        return chosen;
    }

    /** The unit price of a cart item: the product's special price when it has one. */
    private static double price(Store store, JSONObject item) throws Exception {
        JSONObject product = productOrWelfare(store, item.getString("product_id"));
        String special = product.optString("product_special_price", "");
        return Double.parseDouble(empty(special) ? product.optString("product_price", "0") : special);
    }

    private static boolean hasAddress(Store.Account account, String id) {
        List<JSONObject> list = addresses(account);
        synchronized (list) {
            for (JSONObject address : list) {
                if (address.optString("delivery_addr_id").equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cart items grouped by shop in the keys of the app's cart.CartSummary / CartProduct. */
    private static JSONArray summaries(Store store, List<JSONObject> items) throws Exception {
        Map<Integer, JSONObject> byShop = new java.util.LinkedHashMap<Integer, JSONObject>();
        for (JSONObject item : items) {
            JSONObject entity = store.entities.get(item.getInt("entity_id"));
            JSONObject product = productOrWelfare(store, item.getString("product_id"));
            JSONObject summary = byShop.get(item.getInt("entity_id"));
            if (summary == null) {
                JSONObject location = entity.optJSONObject("entity_location");
                summary = new JSONObject().put("cart_entity_id", "" + entity.getInt("entity_id"))
                        .put("cart_entity_name", entity.optString("entity_name")).put("cart_entity_addr", entity.optString("entity_address"))
                        .put("cart_entity_is_service", "" + entity.optInt("entity_is_service"))
                        .put("cart_entity_delivery_range", entity.optString("entity_delivery_range", "0"))
                        .put("cart_entity_lat", location == null ? "" : "" + location.optDouble("lat"))
                        .put("cart_entity_lon", location == null ? "" : "" + location.optDouble("lng"))
                        .put("cart_delivery_charge_cash", entity.optString("entity_delivery_charge", "0"))
                        .put("cart_delivery_charge_gold", "0")
                        .put("cart_entity_delivery_charge_threshold", entity.optString("entity_delivery_charge_threshold", "0"))
                        .put("cart_product_total_gold", "0").put("cart_delivery_total_gold", "0").put("cart_collect_total_gold", "0")
                        .put("cart_coupon_total_gold", "0").put("cart_coupon_amount", 0).put("cart_delivery_amount", 0)
                        .put("cart_collect_amount", 0).put("cart_delivery_total_cash", 0.0).put("cart_collect_total_cash", 0.0)
                        .put("cart_products", new JSONArray()).put("cart_product_amount", 0).put("cart_product_total_cash", 0.0);
                byShop.put(item.getInt("entity_id"), summary);
            }
            double unit = price(store, item);
            double cash = unit * item.getInt("amount");
            summary.getJSONArray("cart_products").put(new JSONObject().put("cart_id", item.getString("cart_id"))
                    .put("cart_product_name", product.optString("product_name")).put("cart_product_desc", product.optString("product_desc"))
                    .put("cart_product_images", product.optJSONArray("product_images") == null ? new JSONArray() : product.getJSONArray("product_images"))
                    .put("cart_product_type", item.getString("type")).put("cart_product_amount", "" + item.getInt("amount"))
                    .put("cart_product_price", "" + unit).put("cart_product_is_delivery", item.getString("is_delivery"))
                    .put("cart_product_online", product.optInt("product_status", 1) == 1 ? 1 : 0).put("cart_product_total_cash", cash).put("cart_product_total_gold", "0"));
            summary.put("cart_product_amount", summary.getInt("cart_product_amount") + item.getInt("amount"))
                    .put("cart_product_total_cash", summary.getDouble("cart_product_total_cash") + cash);
            if ("1".equals(item.getString("is_delivery"))) {
                summary.put("cart_delivery_amount", summary.getInt("cart_delivery_amount") + item.getInt("amount"))
                        .put("cart_delivery_total_cash", summary.optDouble("cart_delivery_total_cash", 0) + cash);
            } else {
                summary.put("cart_collect_amount", summary.optInt("cart_collect_amount") + item.getInt("amount"))
                        .put("cart_collect_total_cash", summary.optDouble("cart_collect_total_cash", 0) + cash);
            }
        }
        return new JSONArray(byShop.values());
    }

    private static JSONObject productOrWelfare(Store store, String id) throws Exception {
        JSONObject product = product(store, id);
        return product == null ? welfare(store, id) : product;
    }

    private static JSONObject welfare(Store store, String id) {
        List<JSONObject> all = welfares(store);
        synchronized (all) {
            for (JSONObject welfare : all) {
                if (welfare.optString("product_id").equals(id)) {
                    return welfare;
                }
            }
        }
        return null;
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
            product.put("product_images", UploadServer.addresses(call.param("product_images")));
        }
    }

    static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
