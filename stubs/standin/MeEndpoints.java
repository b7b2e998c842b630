/*
 * The stand-in service's endpoints for the main tabs, the Me tab, web pages, help centre and QR display:
 * a shop's avatar (apiv1/entity/uploadavatar stores it on the shop, apiv1/entity/downloadavatar reads it),
 * the help centre's entries (apiv1/help/service, from the entries kept in helps) and the push channel
 * an account's device binds (apiv1/account/registerpush).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeEndpoints {

    /** The help centre's entries, in the keys HelpItem reads: name, helpLink, help_images (small, large). */
    public static final List<JSONObject> helps = new CopyOnWriteArrayList<JSONObject>();
    /** The push channel each account's device bound last (app_id, channel_id, user_id, device_type). */
    public static final Map<Integer, Map<String, String>> pushChannels = new ConcurrentHashMap<Integer, Map<String, String>>();

    /** A help entry as the service keeps it. */
    public static JSONObject help(String name, String link, String smallImage, String largeImage) throws Exception {
        return new JSONObject().put("name", name).put("helpLink", link)
                .put("help_images", new JSONArray().put(smallImage).put(largeImage));
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;

        // The signed-in owner's shop gets this avatar path.
        s.handle("apiv1/entity/uploadavatar", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject entity = ownShop(store, account, call.param("entity_id"));
            String avatar = call.param("entity_avatar");
            if (entity == null) {
                return ServiceStandIn.fail("店铺不存在");
            }
            if (avatar == null || avatar.isEmpty()) {
                return ServiceStandIn.fail("没有头像");
            }
            entity.put("entity_avatar", avatar);
            return ServiceStandIn.success().toString();
        });

        // Any shop's avatar path ("" while it has none).
        s.handle("apiv1/entity/downloadavatar", call -> {
            JSONObject entity = shop(store, call.param("entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail("店铺不存在");
            }
            return ServiceStandIn.success().put("entity_avatar", entity.optString("entity_avatar", "")).toString();
        });

        s.handle("apiv1/help/service", call -> ServiceStandIn.success().put("helps", new JSONArray(helps)).toString());

        s.handle("apiv1/account/registerpush", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            String channel = call.param("channel_id");
            if (channel == null || channel.isEmpty()) {
                return ServiceStandIn.fail("没有推送通道");
            }
            Map<String, String> bind = new ConcurrentHashMap<String, String>();
            for (String key : new String[] {"app_id", "channel_id", "user_id", "device_type"}) {
                String value = call.param(key);
                bind.put(key, value == null ? "" : value);
            }
            pushChannels.put(account.id, bind);
            return ServiceStandIn.success().toString();
        });
    }

    private static JSONObject shop(Store store, String id) {
        try {
            return id == null ? null : store.entities.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject ownShop(Store store, Store.Account account, String id) {
        JSONObject entity = shop(store, id);
        return entity != null && account.entityIds.contains(Integer.parseInt(id)) ? entity : null;
    }
}
