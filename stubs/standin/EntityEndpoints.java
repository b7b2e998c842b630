/*
 * The stand-in service's shop (entity) endpoints for the signed-in account (apiv1/entity/...):
 * create, update and query. A shop is kept as the JSON that the app sent, with the fields the
 * service adds (entity_id, the owner's account ids, status and version).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class EntityEndpoints {

    static void register(final ServiceStandIn s) {
        final Store store = s.store;

        s.handle("apiv1/entity/create", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject entity = call.json();
            int id = store.newEntityId();
            entity.put("entity_id", id)
                    .put("account_id", account.id)
                    .put("entity_account_id", account.id)
                    .put("entity_status", 1)
                    .put("entity_baseinfo_version_no", "1");
            for (String key : new String[] {"entity_web", "entity_desc", "entity_city", "entity_address", "entity_phone_no"}) {
                if (!entity.has(key)) {
                    entity.put(key, "");
                }
            }
            store.entities.put(id, entity);
            account.entityIds.add(id);
            return ServiceStandIn.success().put("entities", new JSONArray().put(entity)).toString();
        });

        s.handle("apiv1/entity/selectupdate", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject changes = call.json();
            int id = changes.optInt("entity_id");
            JSONObject entity = store.entities.get(id);
            if (entity == null || !account.entityIds.contains(id)) {
                return ServiceStandIn.fail("店铺不存在");
            }
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                entity.put(key, changes.get(key));
            }
            int version = Integer.parseInt(entity.getString("entity_baseinfo_version_no")) + 1;
            entity.put("entity_baseinfo_version_no", String.valueOf(version));
            return ServiceStandIn.success()
                    .put("entity_id", String.valueOf(id))
                    .put("moments_id", "")
                    .put("entity_public_account_status", entity.optInt("entity_public_account", 0))
                    .put("entity_status", entity.getInt("entity_status"))
                    .put("entity_baseinfo_version_no", entity.getString("entity_baseinfo_version_no"))
                    .put("moments_baseinfo_version_no", "")
                    .toString();
        });

        // The account's shops, or the one shop whose entity_id is given.
        s.handle("apiv1/entity/query", call -> {
            JSONArray list = new JSONArray();
            String id = call.param("entity_id");
            if (id != null && !id.isEmpty()) {
                JSONObject entity = store.entities.get(Integer.parseInt(id));
                if (entity == null) {
                    return ServiceStandIn.fail("店铺不存在");
                }
                list.put(entity);
                // One shop is read from the top level of the reply (EntityDetail), a list from entities.
                return new JSONObject(entity.toString()).put("code", "success").put("entities", list).toString();
            } else {
                Store.Account account = call.account();
                if (account == null) {
                    return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
                }
                for (int entityId : account.entityIds) {
                    list.put(store.entities.get(entityId));
                }
            }
            return ServiceStandIn.success().put("entities", list).toString();
        });
    }
}
