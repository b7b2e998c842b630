/*
 * The stand-in service's endpoints for chat, members and customer profiles: a shop's members
 * (apiv1/entity/querymembers: the accounts that follow the shop, paged by member id) and another
 * user's profile (apiv1/account/profile and apiv1/account/query). Chat itself runs over XMPP.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ChatEndpoints {

    static final String NO_USER = "用户不存在";

    static void register(final ServiceStandIn s) {
        final Store store = s.store;

        // The members of a shop: its followers, each under the id of the follow that made them a
        // member; those above last_member_id, at most max_count of them, oldest first.
        s.handle("apiv1/entity/querymembers", call -> {
            if (call.account() == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int entityId = toInt(call.param("entity_id"), 0);
            if (!store.entities.containsKey(entityId)) {
                return ServiceStandIn.fail("店铺不存在");
            }
            int last = toInt(call.param("last_member_id"), 0);
            int max = toInt(call.param("max_count"), 20);
            JSONArray members = new JSONArray();
            for (Map.Entry<Integer, JSONObject> e : members(store, entityId).entrySet()) {
                Store.Account member = store.accounts.get(e.getValue().getInt("account_id"));
                if (e.getKey() <= last || member == null || members.length() >= max) {
                    continue;
                }
                members.put(new JSONObject()
                        .put("entity_member_id", e.getKey())
                        .put("account_id", member.id)
                        .put("user_name", member.userName == null ? "" : member.userName)
                        .put("account_avatar", member.avatarName == null ? "" : member.avatarName)
                        .put("join_date", e.getValue().getLong("create_date")));
            }
            return ServiceStandIn.success().put("members", members).toString();
        });

        // Another user's profile: name, avatar and the totals of the trades they paid.
        ServiceStandIn.Endpoint profile = call -> {
            Store.Account account = store.accounts.get(toInt(call.param("account_id"), 0));
            if (account == null) {
                return ServiceStandIn.fail(NO_USER);
            }
            int count = 0;
            BigDecimal amount = BigDecimal.ZERO;
            for (PayEndpoints.Order order : PayEndpoints.ORDERS.values()) {
                if (order.account == account && order.paid) {
                    count++;
                    amount = amount.add(order.cash).add(order.gold);
                }
            }
            return ServiceStandIn.success()
                    .put("account_id", account.id)
                    .put("user_name", account.userName == null ? "" : account.userName)
                    .put("avatar_name", account.avatarName == null ? "" : account.avatarName)
                    .put("total_trade_count", String.valueOf(count))
                    .put("total_trade_amount", amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .toString();
        };
        s.handle("apiv1/account/profile", profile);
        s.handle("apiv1/account/query", profile);
    }

    /** The shop's current members by member id: the latest follow record of each follower. */
    static Map<Integer, JSONObject> members(Store store, int entityId) throws Exception {
        ShopPageEndpoints.ShopData data = ShopPageEndpoints.of(store);
        Map<Integer, JSONObject> byMemberId = new LinkedHashMap<Integer, JSONObject>();
        synchronized (data) {
            Set<Integer> current = data.followers.get(entityId);
            Set<Integer> followers = current == null ? null : new java.util.HashSet<Integer>(current);
            List<JSONObject> records = new ArrayList<JSONObject>(data.followRecords);
            for (int i = records.size() - 1; followers != null && i >= 0; i--) {
                JSONObject record = records.get(i);
                if (record.getInt("entity_id") == entityId && record.getInt("follow_status") == 1
                        && followers.remove(record.getInt("account_id"))) {
                    byMemberId.put(record.getInt("version_no"), record);
                }
            }
        }
        return new TreeMap<Integer, JSONObject>(byMemberId);
    }

    static int toInt(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
