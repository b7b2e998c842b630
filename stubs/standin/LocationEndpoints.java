/*
 * The stand-in service's endpoints for maps, location, city and address pickers: the signed-in
 * account's position report (apiv1/account/reportlocation) and a mobile shop's position report
 * (apiv1/entity/reportlocation), which moves the shop's entity_location.
 */
package standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationEndpoints {

    /** Each stand-in's last reported position of each account, by account id. */
    static class Locations {
        final Map<Integer, JSONObject> byAccount = new ConcurrentHashMap<Integer, JSONObject>();
    }

    /** The last position that the account reported to this store's stand-in ({"lat","lng"}), or null. */
    public static JSONObject accountLocation(Store store, int accountId) {
        return locations(store).get(accountId);
    }

    private static Map<Integer, JSONObject> locations(Store store) {
        return store.area(Locations.class, Locations::new).byAccount;
    }

    /** The coordinate named, or null when it is missing or not a number in range. */
    private static Double coordinate(ServiceStandIn.Call call, String name, double limit) {
        try {
            double value = Double.parseDouble(call.param(name));
            return Math.abs(value) <= limit ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;

        s.handle("apiv1/account/reportlocation", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            Double lat = coordinate(call, "account_lat", 90);
            Double lng = coordinate(call, "account_lon", 180);
            if (lat == null || lng == null) {
                return ServiceStandIn.fail("位置无效");
            }
            locations(store).put(account.id, new JSONObject().put("lat", lat).put("lng", lng));
            return ServiceStandIn.success().toString();
        });

        s.handle("apiv1/entity/reportlocation", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            String id = call.param("entity_id");
            JSONObject entity = id == null || !id.matches("\\d+") ? null : store.entities.get(Integer.parseInt(id));
            if (entity == null || !account.entityIds.contains(Integer.parseInt(id))) {
                return ServiceStandIn.fail("店铺不存在");
            }
            Double lat = coordinate(call, "entity_lat", 90);
            Double lng = coordinate(call, "entity_lng", 180);
            if (lat == null || lng == null) {
                return ServiceStandIn.fail("位置无效");
            }
            entity.put("entity_location", new JSONObject().put("lat", lat).put("lng", lng));
            return ServiceStandIn.success().toString();
        });
    }
}
