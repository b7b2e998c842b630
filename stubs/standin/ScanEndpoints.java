/*
 * The stand-in service's endpoints for QR scan, register trade and coupon: the shop owner
 * registers a customer's coupon use from the customer's scanned code (apiv1/trade/registerCoupon,
 * once per customer and coupon message), the coupon message is looked up by its id
 * (apiv1/publicmsg/singlequery, the shop's public messages of ShopPageEndpoints), and a scanned
 * order code (an order's trade_biz_no of OrderEndpoints) is checked and its gift claimed once
 * (apiv1/spotproduct/scanqrcode, claim). apiv1/trade/register is OrderEndpoints'.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanEndpoints {

    static final String COUPON_USED = "优惠券已使用";
    static final String NO_CODE = "无效的二维码";

    /** One stand-in's registered coupon uses ("message id:account id") and claimed order codes. */
    public static class ScanData {
        public final Set<String> couponUses = new HashSet<String>();
        public final Set<String> claimed = new HashSet<String>();
    }

    public static ScanData of(Store store) {
        return store.area(ScanData.class, ScanData::new);
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        final ScanData data = of(store);
        final ShopPageEndpoints.ShopData shops = ShopPageEndpoints.of(store);

        // One public message of any shop by message_id, in the keys of the app's PreMessageList.
        s.handle("apiv1/publicmsg/singlequery", call -> {
            JSONObject message = message(shops, null, call.param("message_id"));
            if (message == null) {
                return ServiceStandIn.fail(MessageEndpoints.NO_MESSAGE);
            }
            long now = System.currentTimeMillis() / 1000;
            JSONObject found = new JSONObject().put("message_id", Integer.parseInt(String.valueOf(message.get("id"))))
                    .put("message_type", message.optString("message_type")).put("message_content", message.optString("message_content"))
                    .put("message_create_date", message.optLong("message_create_date", now)).put("message_status", 1)
                    .put("message_version_no", message.optLong("message_version_no", 1));
            return ServiceStandIn.success().put("messages", new JSONArray().put(found)).toString();
        });

        // The signed-in owner takes a customer's coupon (a public message of the shop) into use, once.
        s.handle("apiv1/trade/registerCoupon", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail(ShopPageEndpoints.NO_SHOP);
            }
            if (message(shops, entity.getInt("entity_id"), call.param("org_message_id")) == null) {
                return ServiceStandIn.fail(MessageEndpoints.NO_MESSAGE);
            }
            Store.Account customer = store.accounts.get(OrderEndpoints.toInt(call.param("account_id"), 0));
            if (customer == null) {
                return ServiceStandIn.fail("用户不存在");
            }
            synchronized (data) {
                if (!data.couponUses.add(call.param("org_message_id") + ":" + customer.id)) {
                    return ServiceStandIn.fail(COUPON_USED);
                }
            }
            return ServiceStandIn.success().toString();
        });

        // A scanned order code (biz_no): answers the order's trade_biz_no to claim.
        s.handle("apiv1/spotproduct/scanqrcode", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject order = order(store, call.param("biz_no"));
            if (order == null) {
                return ServiceStandIn.fail(NO_CODE);
            }
            return ServiceStandIn.success().put("trade_biz_no", order.getString("trade_biz_no")).toString();
        });

        // Claims the gift of an order code, once.
        s.handle("apiv1/spotproduct/claim", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject order = order(store, call.param("trade_biz_no"));
            if (order == null) {
                return ServiceStandIn.fail(NO_CODE);
            }
            synchronized (data) {
                if (!data.claimed.add(order.getString("trade_biz_no"))) {
                    return ServiceStandIn.fail("礼物已领取");
                }
            }
            return ServiceStandIn.success().toString();
        });
    }

    /** The public message of this id, of the shop when one is given. */
    private static JSONObject message(ShopPageEndpoints.ShopData shops, Integer entityId, String id) {
        synchronized (shops) {
            for (Map.Entry<Integer, List<JSONObject>> entry : shops.publicMessages.entrySet()) {
                if (entityId != null && !entityId.equals(entry.getKey())) {
                    continue;
                }
                for (JSONObject message : entry.getValue()) {
                    if (String.valueOf(message.opt("id")).equals(id)) {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject order(Store store, String bizNo) {
        OrderEndpoints.Data orders = OrderEndpoints.of(store);
        synchronized (OrderEndpoints.class) {
            for (JSONObject order : orders.orders) {
                if (order.optString("trade_biz_no").equals(bizNo)) {
                    return order;
                }
            }
        }
        return null;
    }
}
