/*
 * The stand-in service's endpoints for helpers (the older help and answer screens): one help
 * with its answers (queryhelp, searchallanswer), answering a help (answer), my answers
 * (searchmyanswer), the newest and nearby helps (searchnewest, searchnear, searchneargrab),
 * rewarding an answer (reward) and closing or deleting a help (updatestatus). apiv1/help/create
 * and accept are TaskEndpoints' (the newer task API), which hands the older forms (help_gold,
 * answer_id) to create and accept here, and lists this account's older helps (postedBy) in its
 * searchmyhelp beside the newer tasks; category is TaskEndpoints' alone.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HelperEndpoints {

    /** One stand-in's older helps and their answers. */
    public static class Helps {
        final AtomicInteger nextId = new AtomicInteger(1);
        /** Helps by help_id, in HelpInfo's keys (help_content is the post's JSON object). */
        public final Map<Integer, JSONObject> helps = new ConcurrentHashMap<Integer, JSONObject>();
        /** Answers by answer_id, in AnswerInfo's keys. */
        public final Map<Integer, JSONObject> answers = new ConcurrentHashMap<Integer, JSONObject>();
    }

    /** The older help data of this store's stand-in. */
    public static Helps of(Store store) {
        return store.area(Helps.class, Helps::new);
    }

    /** Stores a help of this account (as a help post of the older API held it) and returns it. */
    public static JSONObject addHelp(Store store, Store.Account account, int entityId, int categoryCode,
                                     String text, double lat, double lon) throws Exception {
        Helps data = of(store);
        int id = data.nextId.getAndIncrement();
        JSONObject content = new JSONObject().put("content_text", text)
                .put("help_addr", new JSONObject().put("lat", lat).put("lon", lon).put("address", "").put("displayed", 1));
        JSONObject help = new JSONObject().put("help_id", String.valueOf(id)).put("help_account_id", account.id)
                .put("help_entity_id", entityId).put("help_lat", lat).put("help_lon", lon)
                .put("help_category_code", categoryCode).put("help_status", 1).put("help_content", content)
                .put("help_grabbed_number", 0).put("help_last_update_time", System.currentTimeMillis() / 1000)
                .put("help_user_name", account.userName == null ? account.phone : account.userName)
                .put("help_donate_gold", "0").put("entity_name", shopName(store, entityId));
        data.helps.put(id, help);
        return help;
    }

    /** Stores this account's answer (text only) to the help, as apiv1/help/answer stores one. */
    public static JSONObject addAnswer(Store store, Store.Account account, JSONObject help, String text) throws Exception {
        Helps data = of(store);
        int id = data.nextId.getAndIncrement();
        JSONObject answer = new JSONObject().put("answer_id", id).put("answer_account_id", account.id)
                .put("help_account_id", String.valueOf(help.getInt("help_account_id"))).put("entity_id", 0)
                .put("help_id", help.getInt("help_id"))
                .put("answer_user_name", account.userName == null ? account.phone : account.userName)
                .put("help_category_code", String.valueOf(help.get("help_category_code")))
                .put("answer_thank_flag", 0).put("answer_is_accept", 0)
                .put("answer_last_update_time", System.currentTimeMillis() / 1000)
                .put("answer_distance", TaskEndpoints.distanceText(meters(help.getDouble("help_lat") + 0.001, help.getDouble("help_lon"),
                        help.getDouble("help_lat"), help.getDouble("help_lon"))))
                .put("answer_content", new JSONObject().put("content_text", text).put("answer_addr",
                        new JSONObject().put("country", "cn").put("city", "").put("address", "").put("displayed", 1)
                                .put("lat", help.getDouble("help_lat") + 0.001).put("lon", help.getDouble("help_lon"))));
        data.answers.put(id, answer);
        help.put("help_grabbed_number", help.getInt("help_grabbed_number") + 1);
        return answer;
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        final Helps data = of(store);

        s.handle("apiv1/help/queryhelp", call -> {
            JSONObject help = help(data, call.param("help_id"));
            if (help == null) {
                return ServiceStandIn.fail("求助不存在");
            }
            return ServiceStandIn.success().put("help", view(data, help, call.account(), null, null)).toString();
        });

        s.handle("apiv1/help/searchallanswer", call -> {
            JSONObject help = help(data, call.param("help_id"));
            if (help == null) {
                return ServiceStandIn.fail("求助不存在");
            }
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject answer : byId(data.answers)) {
                if (answer.getInt("help_id") == help.getInt("help_id")) {
                    found.add(answer);
                }
            }
            return ServiceStandIn.success().put("answers", page(found, call)).toString();
        });

        s.handle("apiv1/help/answer", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject help = help(data, call.param("help_id"));
            if (help == null) {
                return ServiceStandIn.fail("求助不存在");
            }
            if (help.getInt("help_account_id") == account.id) {
                return ServiceStandIn.fail("不能回答自己的求助");
            }
            if (help.getInt("help_status") != 1) {
                return ServiceStandIn.fail("求助已关闭");
            }
            JSONObject content;
            try {
                content = new JSONObject(call.param("answer_content"));
            } catch (Exception e) {
                return ServiceStandIn.fail("回答内容无效");
            }
            JSONArray audio = content.optJSONArray("content_audio");
            if (content.optString("content_text").trim().isEmpty() && (audio == null || audio.length() == 0)) {
                return ServiceStandIn.fail("请输入回答内容");
            }
            int id = data.nextId.getAndIncrement();
            long now = System.currentTimeMillis() / 1000;
            JSONObject at = content.optJSONObject("answer_addr");
            Double lat = at == null ? null : decimal(at.optString("lat"));
            Double lon = at == null ? null : decimal(at.optString("lon"));
            JSONObject answer = new JSONObject().put("answer_id", id).put("answer_account_id", account.id)
                    .put("help_account_id", String.valueOf(help.getInt("help_account_id")))
                    .put("entity_id", number(call.param("entity_id"), 0)).put("help_id", help.getInt("help_id"))
                    .put("entity_name", shopName(store, number(call.param("entity_id"), 0)))
                    .put("answer_user_name", account.userName == null ? account.phone : account.userName)
                    .put("help_category_code", String.valueOf(help.get("help_category_code")))
                    .put("answer_thank_flag", 0).put("answer_is_accept", 0)
                    .put("answer_last_update_time", now).put("answer_content", content)
                    .put("answer_distance", lat == null || lon == null ? null
                            : TaskEndpoints.distanceText(meters(lat, lon, help.getDouble("help_lat"), help.getDouble("help_lon"))));
            data.answers.put(id, answer);
            help.put("help_grabbed_number", help.getInt("help_grabbed_number") + 1).put("help_last_update_time", now);
            return ServiceStandIn.success().put("answer_id", String.valueOf(id))
                    .put("answer_last_update_time", String.valueOf(now)).toString();
        });

        // The helps the caller answered, with the caller's answers to them.
        s.handle("apiv1/help/searchmyanswer", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject answer : byId(data.answers)) {
                if (answer.getInt("answer_account_id") == account.id) {
                    mine.add(answer);
                }
            }
            // The screen pairs helps[i] with answers[i]: each answer comes with its help.
            JSONArray answers = page(mine, call);
            JSONArray helps = new JSONArray();
            for (int i = 0; i < answers.length(); i++) {
                helps.put(view(data, data.helps.get(answers.getJSONObject(i).getInt("help_id")), account, null, null));
            }
            return ServiceStandIn.success().put("helps", helps).put("answers", answers).toString();
        });

        // Open helps within distance meters of lat/lon (of the given category codes, when given).
        s.handle("apiv1/help/searchnewest", call -> {
            List<JSONObject> found = near(data, call);
            if (found == null) {
                return ServiceStandIn.fail("位置或范围无效");
            }
            JSONArray page = page(found, call);
            int from = number(call.param("max_id"), 0);
            JSONObject paging = new JSONObject().put("count", number(call.param("count"), 20))
                    .put("returned", page.length()).put("max_id", from + page.length())
                    .put("has_next", from + page.length() < found.size());
            return ServiceStandIn.success().put("helps", page).put("paging", paging).toString();
        });

        // The assign page asks with filter_flag 1 for the caller's own helps nearby, with their answers.
        s.handle("apiv1/help/searchnear", call -> {
            Store.Account account = call.account();
            if (!"1".equals(call.param("filter_flag"))) {
                return nearPage(data, call);
            }
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            List<JSONObject> near = near(data, call);
            if (near == null) {
                return ServiceStandIn.fail("位置或范围无效");
            }
            JSONArray helps = new JSONArray();
            JSONArray answers = new JSONArray();
            for (JSONObject help : near) {
                if (help.getInt("help_account_id") == account.id) {
                    helps.put(help);
                    for (JSONObject answer : byId(data.answers)) {
                        if (answer.getInt("help_id") == help.getInt("help_id")) {
                            answers.put(answer);
                        }
                    }
                }
            }
            return ServiceStandIn.success().put("helps", helps).put("answers", answers).toString();
        });
        s.handle("apiv1/help/searchneargrab", call -> nearPage(data, call));

        // The help's owner rewards an answer: the answer is thanked and the help is done.
        s.handle("apiv1/help/reward", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject answer = data.answers.get(number(call.param("answer_id"), -1));
            if (answer == null) {
                return ServiceStandIn.fail("回答不存在");
            }
            JSONObject help = data.helps.get(answer.getInt("help_id"));
            if (help.getInt("help_account_id") != account.id) {
                return ServiceStandIn.fail("只有求助者可以打赏");
            }
            answer.put("answer_thank_flag", 1).put("answer_is_accept", 1);
            help.put("help_status", 3).put("help_accept_account_id", answer.getInt("answer_account_id"));
            return ServiceStandIn.success().toString();
        });

        // The owner closes (2) or deletes (3) a help.
        s.handle("apiv1/help/updatestatus", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject help = help(data, call.param("help_id"));
            int status = number(call.param("help_status"), -1);
            if (help == null) {
                return ServiceStandIn.fail("求助不存在");
            }
            if (help.getInt("help_account_id") != account.id) {
                return ServiceStandIn.fail("只有求助者可以修改");
            }
            if (status < 1 || status > 3) {
                return ServiceStandIn.fail("状态无效");
            }
            long now = System.currentTimeMillis() / 1000;
            help.put("help_status", status).put("help_last_update_time", now);
            return ServiceStandIn.success().put("help_id", help.getInt("help_id")).put("help_status", status)
                    .put("help_last_update_time", now).toString();
        });
    }

    /** The older apiv1/help/create: the post's JSON in help_content, its gold and its "HH:MM" time. */
    static String create(Store store, ServiceStandIn.Call call) throws Exception {
        Store.Account account = call.account();
        if (account == null) {
            return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
        }
        JSONObject post;
        try {
            post = new JSONObject(call.param("help_content"));
        } catch (Exception e) {
            return ServiceStandIn.fail("求助内容无效");
        }
        JSONObject addr = post.optJSONObject("help_addr");
        Double lat = addr == null ? null : decimal(addr.optString("lat"));
        Double lon = addr == null ? null : decimal(addr.optString("lon"));
        int gold = number(call.param("help_gold"), 0);
        if (post.optString("content_text").trim().isEmpty()) {
            return ServiceStandIn.fail("请输入求助内容");
        }
        if (lat == null || lon == null) {
            return ServiceStandIn.fail("位置无效");
        }
        if (gold < 0) {
            return ServiceStandIn.fail("金币无效");
        }
        JSONObject help = addHelp(store, account, number(call.param("entity_id"), 0),
                number(call.param("help_category_code"), 0), post.getString("content_text"), lat, lon);
        help.put("help_content", post).put("help_donate_gold", String.valueOf(gold))
                .put("help_deadline", String.valueOf(call.param("help_deadline")));
        return ServiceStandIn.success().put("help_id", help.getInt("help_id")).put("help_status", 1)
                .put("help_last_update_time", help.getLong("help_last_update_time")).toString();
    }

    /** The older apiv1/help/accept: the help's owner assigns the help to one answer. */
    static String accept(Store store, ServiceStandIn.Call call) throws Exception {
        Helps data = of(store);
        Store.Account account = call.account();
        if (account == null) {
            return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
        }
        JSONObject answer = data.answers.get(number(call.param("answer_id"), -1));
        if (answer == null) {
            return ServiceStandIn.fail("回答不存在");
        }
        JSONObject help = data.helps.get(answer.getInt("help_id"));
        if (help.getInt("help_account_id") != account.id) {
            return ServiceStandIn.fail("只有求助者可以指派");
        }
        answer.put("answer_is_accept", 1);
        help.put("help_status", 2).put("help_accept_account_id", answer.getInt("answer_account_id"));
        return ServiceStandIn.success().toString();
    }

    /** The account's helps that are not deleted, each as its owner sees it, newest first. */
    static List<JSONObject> postedBy(Store store, Store.Account account) throws Exception {
        Helps data = of(store);
        List<JSONObject> all = byId(data.helps);
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject help = all.get(i);
            if (help.getInt("help_account_id") == account.id && help.getInt("help_status") != 3) {
                mine.add(view(data, help, account, null, null));
            }
        }
        return mine;
    }

    private static String nearPage(Helps data, ServiceStandIn.Call call) throws Exception {
        List<JSONObject> found = near(data, call);
        if (found == null) {
            return ServiceStandIn.fail("位置或范围无效");
        }
        return ServiceStandIn.success().put("helps", page(found, call)).put("answers", new JSONArray()).toString();
    }

    /** Open helps within distance of lat/lon, newest first; null for a bad position or distance. */
    private static List<JSONObject> near(Helps data, ServiceStandIn.Call call) throws Exception {
        Double lat = decimal(call.param("lat"));
        Double lon = decimal(call.param("lon"));
        Double distance = meters(call.param("distance"));
        if (lat == null || lon == null || distance == null || distance <= 0) {
            return null;
        }
        String codes = call.param("help_category_code");
        List<JSONObject> found = new ArrayList<JSONObject>();
        List<JSONObject> all = byId(data.helps);
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject help = all.get(i);
            double away = meters(lat, lon, help.getDouble("help_lat"), help.getDouble("help_lon"));
            boolean ofCategory = codes == null || codes.isEmpty()
                    || ("," + codes + ",").contains("," + help.get("help_category_code") + ",");
            if (help.getInt("help_status") == 1 && away <= distance && ofCategory) {
                found.add(view(data, help, call.account(), lat, lon));
            }
        }
        return found;
    }

    /** The help as the caller sees it: whether the caller answered it, and how far it is. */
    private static JSONObject view(Helps data, JSONObject help, Store.Account me, Double lat, Double lon)
            throws Exception {
        JSONObject view = new JSONObject(help.toString());
        boolean answered = false;
        for (JSONObject answer : data.answers.values()) {
            answered |= me != null && answer.getInt("help_id") == help.getInt("help_id")
                    && answer.getInt("answer_account_id") == me.id;
        }
        view.put("help_has_grabbed", answered ? "1" : "0");
        if (lat != null) {
            view.put("help_distance", TaskEndpoints.distanceText(meters(lat, lon, help.getDouble("help_lat"), help.getDouble("help_lon"))));
        }
        return view;
    }

    /** The name of the shop that posts or answers; none (no key) without a shop. */
    private static String shopName(Store store, int entityId) {
        JSONObject entity = store.entities.get(entityId);
        return entity == null ? null : entity.optString("entity_name");
    }

    private static JSONObject help(Helps data, String id) {
        Integer key = id == null ? null : number(id, -1);
        return key == null ? null : data.helps.get(key);
    }

    private static List<JSONObject> byId(Map<Integer, JSONObject> map) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int id = 1; id <= 100000 && list.size() < map.size(); id++) {
            if (map.containsKey(id)) {
                list.add(map.get(id));
            }
        }
        return list;
    }

    /** The older screens send the number of rows they already hold as max_id. */
    private static JSONArray page(List<JSONObject> all, ServiceStandIn.Call call) {
        int from = Math.max(0, number(call.param("max_id"), 0));
        int count = number(call.param("count"), 20);
        JSONArray page = new JSONArray();
        for (int i = from; i < all.size() && page.length() < count; i++) {
            page.put(all.get(i));
        }
        return page;
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static Double decimal(String value) {
        try {
            return Double.valueOf(value.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** A distance as the screens send it: "500m", "1km" or plain meters. */
    private static Double meters(String distance) {
        if (distance == null) {
            return null;
        }
        String d = distance.trim().toLowerCase();
        if (d.endsWith("km")) {
            Double km = decimal(d.substring(0, d.length() - 2));
            return km == null ? null : km * 1000;
        }
        return decimal(d.endsWith("m") ? d.substring(0, d.length() - 1) : d);
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
