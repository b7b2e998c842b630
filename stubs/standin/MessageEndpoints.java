/*
 * The stand-in service's endpoints for public messages, pre-messages and favourites: a shop's
 * public messages (apiv1/publicmsg/query, update, batchdelete; create is ShopPageEndpoints', whose
 * list they share) and its pre-messages, the templates of public messages (apiv1/premsg/create,
 * update, delete, query). Favourites are kept by the app itself (SavedMessageDao), not here.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MessageEndpoints {

    static final String NO_MESSAGE = "消息不存在";

    /** The pre-messages of one stand-in, by shop id: message_id, type, content, dates, version. */
    public static class MessageData {
        public final Map<Integer, List<JSONObject>> preMessages = new LinkedHashMap<Integer, List<JSONObject>>();
        final AtomicInteger nextId = new AtomicInteger(1);
        /** Every create or update takes the next version, so newer pre-messages have higher ones. */
        final AtomicLong version = new AtomicLong(1);
    }

    public static MessageData of(Store store) {
        return store.area(MessageData.class, MessageData::new);
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        final MessageData data = of(store);
        final ShopPageEndpoints.ShopData shops = ShopPageEndpoints.of(store);

        // The shop's public messages, newest first, older than sync_message_id when it is given.
        s.handle("apiv1/publicmsg/query", call -> {
            JSONObject entity = ShopPageEndpoints.shop(store, call.param("entity_id"));
            if (entity == null) {
                return ServiceStandIn.fail(ShopPageEndpoints.NO_SHOP);
            }
            int before = ShopPageEndpoints.toInt(call.param("sync_message_id"));
            int max = ShopPageEndpoints.toInt(call.param("max_count"));
            JSONArray messages = new JSONArray();
            synchronized (shops) {
                List<JSONObject> list = publicMessages(shops, entity.getInt("entity_id"));
                for (int i = list.size() - 1; i >= 0 && (max <= 0 || messages.length() < max); i--) {
                    JSONObject message = asPublicMessage(list.get(i));
                    if (before <= 0 || message.getInt("message_id") < before) {
                        messages.put(message);
                    }
                }
            }
            return ServiceStandIn.success().put("messages", messages).toString();
        });

        // A new type or content for one of the owner's public messages; answers the message.
        s.handle("apiv1/publicmsg/update", call -> {
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("entity_id"));
            if (entity == null) {
                return ShopPageEndpoints.notOwnShop(call);
            }
            synchronized (shops) {
                for (JSONObject message : publicMessages(shops, entity.getInt("entity_id"))) {
                    if (String.valueOf(message.get("id")).equals(call.param("message_id"))) {
                        asPublicMessage(message).put("message_type", call.param("message_type"))
                                .put("message_content", call.param("message_content"))
                                .put("message_update_time", System.currentTimeMillis() / 1000);
                        return ServiceStandIn.success().put("message_id", message.getInt("message_id")).toString();
                    }
                }
            }
            return ServiceStandIn.fail(NO_MESSAGE);
        });

        // Deletes the owner's public messages of the comma-separated message_ids.
        s.handle("apiv1/publicmsg/batchdelete", call -> {
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("entity_id"));
            if (entity == null) {
                return ShopPageEndpoints.notOwnShop(call);
            }
            List<String> ids = ids(call.param("message_ids"));
            if (ids.isEmpty()) {
                return ServiceStandIn.fail("请选择要删除的消息");
            }
            synchronized (shops) {
                List<JSONObject> list = publicMessages(shops, entity.getInt("entity_id"));
                int before = list.size();
                list.removeIf(message -> ids.contains(String.valueOf(message.opt("id"))));
                if (list.size() == before) {
                    return ServiceStandIn.fail(NO_MESSAGE);
                }
            }
            return ServiceStandIn.success().toString();
        });

        s.handle("apiv1/premsg/create", call -> {
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("entity_id"));
            if (entity == null) {
                return ShopPageEndpoints.notOwnShop(call);
            }
            String error = checkPreMessage(call);
            if (error != null) {
                return ServiceStandIn.fail(error);
            }
            long now = System.currentTimeMillis() / 1000;
            JSONObject message = new JSONObject().put("message_id", data.nextId.getAndIncrement())
                    .put("message_type", call.param("message_type")).put("message_content", call.param("message_content"))
                    .put("message_create_date", now).put("message_status", 1)
                    .put("message_version_no", data.version.getAndIncrement());
            synchronized (data) {
                preMessages(data, entity.getInt("entity_id")).add(message);
            }
            return ServiceStandIn.success().put("message_id", message.getInt("message_id")).toString();
        });

        s.handle("apiv1/premsg/update", call -> {
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("entity_id"));
            if (entity == null) {
                return ShopPageEndpoints.notOwnShop(call);
            }
            String error = checkPreMessage(call);
            if (error != null) {
                return ServiceStandIn.fail(error);
            }
            synchronized (data) {
                for (JSONObject message : preMessages(data, entity.getInt("entity_id"))) {
                    if (String.valueOf(message.getInt("message_id")).equals(call.param("message_id"))) {
                        message.put("message_type", call.param("message_type")).put("message_content", call.param("message_content"))
                                .put("message_version_no", data.version.getAndIncrement());
                        return ServiceStandIn.success().toString();
                    }
                }
            }
            return ServiceStandIn.fail(NO_MESSAGE);
        });

        // Deletes the owner's pre-messages of message_id, one id or several separated by commas.
        s.handle("apiv1/premsg/delete", call -> {
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("entity_id"));
            if (entity == null) {
                return ShopPageEndpoints.notOwnShop(call);
            }
            List<String> ids = ids(call.param("message_id"));
            synchronized (data) {
                List<JSONObject> list = preMessages(data, entity.getInt("entity_id"));
                int before = list.size();
                list.removeIf(message -> ids.contains(String.valueOf(message.optInt("message_id"))));
                if (list.size() == before) {
                    return ServiceStandIn.fail(NO_MESSAGE);
                }
            }
            return ServiceStandIn.success().toString();
        });

        // The owner's pre-messages of message_type, highest version first, below message_version_no
        // when it is given (paging), at most max_count of them.
        s.handle("apiv1/premsg/query", call -> {
            JSONObject entity = ShopPageEndpoints.ownShop(store, call, call.param("entity_id"));
            if (entity == null) {
                return ShopPageEndpoints.notOwnShop(call);
            }
            String type = call.param("message_type");
            long below = call.param("message_version_no") == null ? 0 : Long.parseLong(call.param("message_version_no"));
            int max = ShopPageEndpoints.toInt(call.param("max_count"));
            List<JSONObject> found = new ArrayList<JSONObject>();
            synchronized (data) {
                for (JSONObject message : preMessages(data, entity.getInt("entity_id"))) {
                    if ((type == null || "null".equals(type) || type.equals(message.getString("message_type")))
                            && (below <= 0 || message.getLong("message_version_no") < below)) {
                        found.add(new JSONObject(message.toString()));
                    }
                }
            }
            found.sort((a, b) -> Long.compare(b.optLong("message_version_no"), a.optLong("message_version_no")));
            if ("asc".equals(call.param("sort"))) {
                java.util.Collections.reverse(found);
            }
            JSONArray messages = new JSONArray();
            for (JSONObject message : found) {
                if (max > 0 && messages.length() >= max) {
                    break;
                }
                messages.put(message);
            }
            return ServiceStandIn.success().put("messages", messages).toString();
        });
    }

    /** A pre-message needs a type and content that is a JSON object with a title. */
    private static String checkPreMessage(ServiceStandIn.Call call) {
        String type = call.param("message_type");
        if (type == null || type.isEmpty()) {
            return "消息类型不能为空";
        }
        try {
            if (new JSONObject(call.param("message_content")).optString("title").isEmpty()) {
                return "标题不能为空";
            }
        } catch (Exception e) {
            return "消息内容不能为空";
        }
        return null;
    }

    /**
     * A public message as ShopPageEndpoints stored it, given the keys the app's PublicMessageList
     * reads (kept on it from the first time it is answered).
     */
    private static JSONObject asPublicMessage(JSONObject message) throws Exception {
        if (!message.has("message_id")) {
            long now = System.currentTimeMillis() / 1000;
            message.put("message_id", Integer.parseInt(String.valueOf(message.get("id"))))
                    .put("message_create_date", now).put("message_update_time", now)
                    .put("message_status", 1).put("pre_message_id", 0);
        }
        return message;
    }

    private static List<JSONObject> publicMessages(ShopPageEndpoints.ShopData shops, int entityId) {
        List<JSONObject> list = shops.publicMessages.get(entityId);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            shops.publicMessages.put(entityId, list);
        }
        return list;
    }

    private static List<JSONObject> preMessages(MessageData data, int entityId) {
        List<JSONObject> list = data.preMessages.get(entityId);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            data.preMessages.put(entityId, list);
        }
        return list;
    }

    private static List<String> ids(String ids) {
        List<String> list = new ArrayList<String>();
        if (ids != null) {
            for (String id : Arrays.asList(ids.split(","))) {
                if (!id.trim().isEmpty()) {
                    list.add(id.trim());
                }
            }
        }
        return list;
    }
}
