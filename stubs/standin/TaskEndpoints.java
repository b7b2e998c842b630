/*
 * The stand-in service's endpoints for tasks (the My Request and Zhuanqian tabs): the task
 * tags and followed tags, the nearby shops/users count, posting a task, the nearby tasks within
 * each task's broadcast radius, my posted and my grabbed tasks, signing up, assigning (its payment
 * stays unpaid: apiv1/help/cancelpayment undoes it), accepting or rejecting an assignment,
 * confirming a task finished, the comments both ways and the people's profiles
 * (apiv1/help/... and apiv1/help/searchrounduser, apiv1/help/category).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskEndpoints {

    /** The task tags the service offers (apiv1/help/category): code and name. */
    static final String[][] TAGS = {{"101", "跑腿"}, {"102", "维修"}, {"103", "搬家"}, {"104", "家教"}, {"105", "保洁"}};

    /** How far (in meters) the nearby shops/users count looks. */
    static final double AROUND_METERS = 5000;

    /** One stand-in's task data. */
    public static class Tasks {
        final AtomicInteger nextId = new AtomicInteger(1);
        /** Tasks by help_id, in HelpOrder's keys plus the poster's account_id and broadcast radius. */
        public final Map<String, JSONObject> tasks = new ConcurrentHashMap<String, JSONObject>();
        /** Sign-ups by applicant_id, in Applicant's keys plus help_id, applicant_lat/lon and trade_no. */
        public final Map<String, JSONObject> applicants = new ConcurrentHashMap<String, JSONObject>();
        /** Comments (GrabComment's keys plus about_account_id: whom the comment is about). */
        public final List<JSONObject> comments = new CopyOnWriteArrayList<JSONObject>();
        /** The tag names each account follows. */
        public final Map<Integer, List<String>> followed = new ConcurrentHashMap<Integer, List<String>>();

        String newId() {
            return String.valueOf(nextId.getAndIncrement());
        }
    }

    /** The task data of this store's stand-in. */
    public static Tasks of(Store store) {
        return store.area(Tasks.class, Tasks::new);
    }

    static void register(final ServiceStandIn s) {
        final Store store = s.store;
        final Tasks data = of(store);

        s.handle("apiv1/help/category", call -> {
            JSONArray list = new JSONArray();
            for (String[] tag : TAGS) {
                list.put(new JSONObject().put("code", tag[0]).put("name", tag[1]));
            }
            return ServiceStandIn.success().put("categories", list).toString();
        });

        // The shops and the users (by their last reported position) within 5 km of lat/lon.
        s.handle("apiv1/help/searchrounduser", call -> {
            Double lat = number(call.param("lat"));
            Double lon = number(call.param("lon"));
            if (lat == null || lon == null) {
                return ServiceStandIn.fail("位置无效");
            }
            int merchants = 0;
            for (JSONObject entity : store.entities.values()) {
                JSONObject at = entity.optJSONObject("entity_location");
                if (at != null && meters(lat, lon, at.optDouble("lat"), at.optDouble("lng")) <= AROUND_METERS) {
                    merchants++;
                }
            }
            int customers = 0;
            for (Store.Account account : store.accounts.values()) {
                JSONObject at = LocationEndpoints.accountLocation(store, account.id);
                if (at != null && meters(lat, lon, at.optDouble("lat"), at.optDouble("lng")) <= AROUND_METERS) {
                    customers++;
                }
            }
            return ServiceStandIn.success().put("merchant_count", merchants).put("customer_count", customers).toString();
        });

        s.handle("apiv1/help/followtag", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            String names = call.param("tag_name");
            if (names == null || names.trim().isEmpty()) {
                return ServiceStandIn.fail("请至少选择一个关注标签");
            }
            List<String> tags = new ArrayList<String>();
            for (String name : names.trim().split("\\s+")) {
                if (tagCode(name) == null) {
                    return ServiceStandIn.fail("标签不存在: " + name);
                }
                tags.add(name);
            }
            data.followed.put(account.id, tags);
            return ServiceStandIn.success().toString();
        });

        s.handle("apiv1/help/myfollowtag", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            return ServiceStandIn.success().put("my_follow_tags", tagList(data, account.id)).toString();
        });

        s.handle("apiv1/help/create", call -> {
            if (call.param("help_gold") != null) {
                return HelperEndpoints.create(s.store, call);
            }
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            String tagName = tagName(call.param("help_category_code"));
            Double lat = number(call.param("help_lat"));
            Double lon = number(call.param("help_lon"));
            Double hours = number(call.param("help_deadline"));
            Double radius = number(call.param("help_broadcast_radius"));
            Double price = number(call.param("help_price"));
            String mode = call.param("help_reward_mode");
            String content = call.param("help_content");
            if (tagName == null) {
                return ServiceStandIn.fail("请选择派活标签");
            }
            if (content == null || content.trim().isEmpty()) {
                return ServiceStandIn.fail("请输入派活内容");
            }
            if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                return ServiceStandIn.fail("位置无效");
            }
            if (hours == null || hours <= 0 || radius == null || radius <= 0) {
                return ServiceStandIn.fail("截止时间或范围无效");
            }
            if (!"1".equals(mode) && !"2".equals(mode)) {
                return ServiceStandIn.fail("悬赏方式无效");
            }
            if ("1".equals(mode) && (price == null || price <= 0)) {
                return ServiceStandIn.fail("悬赏价格不能为0");
            }
            long now = System.currentTimeMillis() / 1000;
            String id = data.newId();
            JSONObject task = new JSONObject()
                    .put("help_id", id)
                    .put("account_id", account.id)
                    .put("help_category_code", call.param("help_category_code"))
                    .put("help_category_name", tagName)
                    .put("help_city", String.valueOf(call.param("help_city")))
                    .put("help_address", String.valueOf(call.param("help_address")))
                    .put("help_lat", String.valueOf(lat))
                    .put("help_lon", String.valueOf(lon))
                    .put("help_content", content)
                    .put("help_audio", call.param("help_audio") == null ? "" : call.param("help_audio"))
                    .put("help_audio_duration", String.valueOf(call.param("help_audio_duration")))
                    .put("help_reward_mode", mode)
                    .put("help_price", "1".equals(mode) ? call.param("help_price") : "0")
                    .put("help_broadcast_radius", radius)
                    .put("help_deadline", now + (long) (hours * 3600))
                    .put("help_publish_time", now)
                    .put("help_status", "1")
                    .put("help_images", call.param("help_images") == null ? new JSONArray() : new JSONArray(call.param("help_images")))
                    .put("assign_entity_id", String.valueOf(call.param("entity_id")));
            data.tasks.put(id, task);
            return ServiceStandIn.success().put("help_id", id).toString();
        });

        // Others' tasks within both the searcher's distance and each task's broadcast radius,
        // of the tags the searcher follows (all tags while it follows none), newest first.
        s.handle("apiv1/help/searchnearhelp", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            Double lat = number(call.param("lat"));
            Double lon = number(call.param("lon"));
            Double distance = radius(call.param("distance"));
            if (lat == null || lon == null || distance == null) {
                return ServiceStandIn.fail("位置或范围无效");
            }
            List<String> tags = data.followed.get(account.id);
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject task : newestFirst(data)) {
                double away = meters(lat, lon, task.getDouble("help_lat"), task.getDouble("help_lon"));
                if (task.getInt("account_id") != account.id && away <= distance
                        && away <= task.getDouble("help_broadcast_radius")
                        && (tags == null || tags.contains(task.getString("help_category_name")))) {
                    found.add(grabView(store, data, task, account, lat, lon));
                }
            }
            return ServiceStandIn.success().put("helps", page(found, call)).toString();
        });

        s.handle("apiv1/help/searchmyhelp", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject task : newestFirst(data)) {
                if (task.getInt("account_id") == account.id) {
                    mine.add(ownerView(data, task));
                }
            }
            // The older help screens page through the same endpoint: their helps follow, in their own keys.
            mine.addAll(HelperEndpoints.postedBy(store, account));
            return ServiceStandIn.success().put("helps", page(mine, call)).toString();
        });

        s.handle("apiv1/help/searchmygrab", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject task : newestFirst(data)) {
                if (applicantOf(data, task, account.id) != null) {
                    mine.add(grabView(store, data, task, account, null, null));
                }
            }
            return ServiceStandIn.success().put("my_helps", page(mine, call)).toString();
        });

        s.handle("apiv1/help/queryhelpdetail", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject task = task(data, call.param("help_id"));
            if (task == null || task.getInt("account_id") != account.id) {
                return ServiceStandIn.fail("任务不存在");
            }
            return ServiceStandIn.success().put("help", ownerView(data, task)).toString();
        });

        s.handle("apiv1/help/querygrabandassigndetail", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject task = task(data, call.param("help_id"));
            if (task == null) {
                return ServiceStandIn.fail("任务不存在");
            }
            return ServiceStandIn.success().put("help", grabView(store, data, task, account,
                    number(call.param("lat")), number(call.param("lon")))).toString();
        });

        // The accounts that follow the task's tag (other than its poster), as experts to invite.
        s.handle("apiv1/help/querytalist", call -> {
            Store.Account account = call.account();
            JSONObject task = task(data, call.param("help_id"));
            if (account == null || task == null || task.getInt("account_id") != account.id) {
                return ServiceStandIn.fail("任务不存在");
            }
            JSONArray experts = new JSONArray();
            for (Map.Entry<Integer, List<String>> follow : data.followed.entrySet()) {
                Store.Account expert = store.accounts.get(follow.getKey());
                if (expert != null && expert.id != account.id && follow.getValue().contains(task.getString("help_category_name"))) {
                    experts.put(new JSONObject().put("applicant_account_id", String.valueOf(expert.id))
                            .put("applicant_entity_id", expert.entityIds.isEmpty() ? "0" : String.valueOf(expert.entityIds.get(0)))
                            .put("applicant_user_name", expert.userName)
                            .put("applicant_user_avatar", expert.avatarName == null ? "" : expert.avatarName));
                }
            }
            return ServiceStandIn.success().put("ta_applicants", experts).toString();
        });

        s.handle("apiv1/help/signup", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject task = task(data, call.param("help_id"));
            Double offer = number(call.param("offer_price"));
            if (task == null) {
                return ServiceStandIn.fail("任务不存在");
            }
            if (task.getInt("account_id") == account.id) {
                return ServiceStandIn.fail("不能报名自己派的活");
            }
            if (!"1".equals(task.getString("help_status")) || task.getLong("help_deadline") * 1000 < System.currentTimeMillis()) {
                return ServiceStandIn.fail("报名已截止");
            }
            if (applicantOf(data, task, account.id) != null) {
                return ServiceStandIn.fail("您已报名");
            }
            if (offer == null || offer <= 0) {
                return ServiceStandIn.fail("报价须大于0");
            }
            String id = data.newId();
            data.applicants.put(id, new JSONObject().put("applicant_id", id)
                    .put("help_id", task.getString("help_id"))
                    .put("applicant_account_id", String.valueOf(account.id))
                    .put("applicant_entity_id", String.valueOf(call.param("entity_id")))
                    .put("applicant_user_name", account.userName)
                    .put("applicant_user_avatar", account.avatarName == null ? "" : account.avatarName)
                    .put("applicant_cellphone", account.phone)
                    .put("applicant_status", "1")
                    .put("applicant_comment", call.param("applicant_comment") == null ? "" : call.param("applicant_comment"))
                    .put("offer_price", call.param("offer_price"))
                    .put("final_price", "0")
                    .put("has_comment", 0)
                    .put("applicant_city", String.valueOf(call.param("applicant_city")))
                    .put("applicant_address", String.valueOf(call.param("applicant_address")))
                    .put("applicant_lat", String.valueOf(number(call.param("applicant_lat"))))
                    .put("applicant_lon", String.valueOf(number(call.param("applicant_lon")))));
            return ServiceStandIn.success().toString();
        });

        // The poster picks an applicant at a final price; the reward's payment starts (status 2).
        s.handle("apiv1/help/assign", call -> {
            Store.Account account = call.account();
            JSONObject applicant = account == null ? null : data.applicants.get(String.valueOf(call.param("applicant_id")));
            JSONObject task = applicant == null ? null : data.tasks.get(applicant.getString("help_id"));
            Double price = number(call.param("final_price"));
            if (task == null || task.getInt("account_id") != account.id) {
                return ServiceStandIn.fail("报名不存在");
            }
            if (!"1".equals(task.getString("help_status")) || !"1".equals(applicant.getString("applicant_status"))) {
                return ServiceStandIn.fail("该活已指派");
            }
            if (price == null || price <= 0) {
                return ServiceStandIn.fail("价格须大于0");
            }
            String tradeNo = "T" + data.newId();
            applicant.put("applicant_status", "2").put("final_price", call.param("final_price")).put("trade_no", tradeNo);
            task.put("help_status", "2");
            return ServiceStandIn.success().put("trade_no", tradeNo)
                    .put("payment_deadline", System.currentTimeMillis() / 1000 + 900)
                    .put("transaction_price", call.param("final_price"))
                    .put("transaction_gold", String.valueOf((long) Math.round(price * 100)))
                    .put("account_gold_total", "0").toString();
        });

        // The unpaid assignment is undone: the applicant and the task are open again.
        s.handle("apiv1/help/cancelpayment", call -> {
            Store.Account account = call.account();
            String tradeNo = call.param("trade_no");
            if (account != null && tradeNo != null) {
                for (JSONObject applicant : data.applicants.values()) {
                    JSONObject task = data.tasks.get(applicant.getString("help_id"));
                    if (tradeNo.equals(applicant.optString("trade_no")) && task.getInt("account_id") == account.id
                            && "2".equals(applicant.getString("applicant_status"))) {
                        applicant.put("applicant_status", "1").put("final_price", "0").remove("trade_no");
                        task.put("help_status", "1");
                        return ServiceStandIn.success().toString();
                    }
                }
            }
            return ServiceStandIn.fail("交易不存在");
        });

        s.handle("apiv1/help/accept", call -> call.param("answer_id") != null
                ? HelperEndpoints.accept(s.store, call) : answerAssignment(data, call, "4"));
        s.handle("apiv1/help/reject", call -> answerAssignment(data, call, "6"));

        s.handle("apiv1/help/confirmtaskfinish", call -> {
            Store.Account account = call.account();
            JSONObject applicant = account == null ? null : data.applicants.get(String.valueOf(call.param("applicant_id")));
            JSONObject task = applicant == null ? null : data.tasks.get(applicant.getString("help_id"));
            if (task == null || task.getInt("account_id") != account.id) {
                return ServiceStandIn.fail("报名不存在");
            }
            if (!"4".equals(applicant.getString("applicant_status"))) {
                return ServiceStandIn.fail("任务尚未开始");
            }
            applicant.put("applicant_status", "5");
            task.put("help_status", "3");
            return ServiceStandIn.success().toString();
        });

        // The poster's comment on the applicant who did the task.
        s.handle("apiv1/help/assigncomment", call -> {
            Store.Account account = call.account();
            JSONObject applicant = account == null ? null : data.applicants.get(String.valueOf(call.param("applicant_id")));
            JSONObject task = applicant == null ? null : data.tasks.get(applicant.getString("help_id"));
            if (task == null || task.getInt("account_id") != account.id) {
                return ServiceStandIn.fail("报名不存在");
            }
            if (!"5".equals(applicant.getString("applicant_status")) || applicant.getInt("has_comment") == 1) {
                return ServiceStandIn.fail("不能评价");
            }
            String error = addComment(data, call, account, task, applicant, "assign_comment_id",
                    applicant.getString("applicant_account_id"));
            if (error != null) {
                return ServiceStandIn.fail(error);
            }
            applicant.put("has_comment", 1);
            return ServiceStandIn.success().toString();
        });

        // The grabber's comment on the poster, once the task is finished.
        s.handle("apiv1/help/grabcomment", call -> {
            Store.Account account = call.account();
            JSONObject task = account == null ? null : task(data, call.param("help_id"));
            JSONObject applicant = task == null ? null : applicantOf(data, task, account.id);
            if (applicant == null || !"5".equals(applicant.getString("applicant_status"))) {
                return ServiceStandIn.fail("不能评价");
            }
            for (JSONObject comment : data.comments) {
                if (comment.has("grab_comment_id") && comment.getString("applicant_id").equals(applicant.getString("applicant_id"))) {
                    return ServiceStandIn.fail("您已评价");
                }
            }
            String error = addComment(data, call, account, task, applicant, "grab_comment_id",
                    String.valueOf(task.getInt("account_id")));
            return error == null ? ServiceStandIn.success().toString() : ServiceStandIn.fail(error);
        });

        s.handle("apiv1/help/queryapplicantdetail", call -> {
            Store.Account account = call.account();
            JSONObject applicant = account == null ? null : data.applicants.get(String.valueOf(call.param("applicant_id")));
            JSONObject task = applicant == null ? null : data.tasks.get(applicant.getString("help_id"));
            if (task == null || task.getInt("account_id") != account.id) {
                return ServiceStandIn.fail("报名不存在");
            }
            JSONObject view = applicantView(task, applicant);
            int id = Integer.parseInt(applicant.getString("applicant_account_id"));
            grabberRecord(store, data, id, view);
            view.put("follow_tags", tagList(data, id)).put("help_content", task.getString("help_content"));
            return ServiceStandIn.success().put("applicant", view).toString();
        });

        s.handle("apiv1/help/querygrabpersonal", call -> {
            Store.Account grabber = account(store, call.param("account_id"));
            if (call.account() == null || grabber == null) {
                return ServiceStandIn.fail("用户不存在");
            }
            JSONObject view = new JSONObject().put("grab_user_name", grabber.userName)
                    .put("grab_user_avatar", grabber.avatarName == null ? "" : grabber.avatarName)
                    .put("grab_cellphone", grabber.phone)
                    .put("my_follow_tags", tagList(data, grabber.id));
            grabberRecord(store, data, grabber.id, view);
            return ServiceStandIn.success().put("grab_personal", view).toString();
        });

        s.handle("apiv1/help/queryassignpersonal", call -> {
            Store.Account poster = account(store, call.param("account_id"));
            if (call.account() == null || poster == null) {
                return ServiceStandIn.fail("用户不存在");
            }
            int finished = 0;
            for (JSONObject task : data.tasks.values()) {
                if (task.getInt("account_id") == poster.id && "3".equals(task.getString("help_status"))) {
                    finished++;
                }
            }
            return ServiceStandIn.success().put("assign_personal", new JSONObject()
                    .put("assign_user_name", poster.userName)
                    .put("assign_user_avatar", poster.avatarName == null ? "" : poster.avatarName)
                    .put("success_assgin", String.valueOf(finished))
                    .put("assign_stars", stars(data, poster.id, "grab_comment_id"))).toString();
        });

        s.handle("apiv1/help/queryassigncomment", call -> {
            Store.Account account = call.account();
            JSONObject applicant = account == null ? null : data.applicants.get(String.valueOf(call.param("applicant_id")));
            if (applicant == null) {
                return ServiceStandIn.fail("报名不存在");
            }
            JSONArray list = new JSONArray();
            for (JSONObject comment : data.comments) {
                if (comment.has("assign_comment_id") && comment.getString("applicant_id").equals(applicant.getString("applicant_id"))) {
                    list.put(comment);
                }
            }
            return ServiceStandIn.success().put("assign_comments", list).toString();
        });

        // The comments that posters wrote about this grabber.
        s.handle("apiv1/help/querygrabcommentlist", call -> commentsAbout(store, data, call, "assign_comment_id", "grab_comments"));
        // The comments that grabbers wrote about this poster.
        s.handle("apiv1/help/queryassigncommentlist", call -> commentsAbout(store, data, call, "grab_comment_id", "assign_comments"));
    }

    /** The applicant answers the assignment that was paid for (status 3): accept 4, reject 6. */
    private static String answerAssignment(Tasks data, ServiceStandIn.Call call, String status) throws Exception {
        Store.Account account = call.account();
        JSONObject applicant = account == null ? null : data.applicants.get(String.valueOf(call.param("applicant_id")));
        if (applicant == null || !applicant.getString("applicant_account_id").equals(String.valueOf(account.id))) {
            return ServiceStandIn.fail("报名不存在");
        }
        if (!"3".equals(applicant.getString("applicant_status"))) {
            return ServiceStandIn.fail("没有待确认的指派");
        }
        applicant.put("applicant_status", status);
        if ("6".equals(status)) {
            data.tasks.get(applicant.getString("help_id")).put("help_status", "1");
        }
        return ServiceStandIn.success().toString();
    }

    private static String addComment(Tasks data, ServiceStandIn.Call call, Store.Account author, JSONObject task,
            JSONObject applicant, String idKey, String aboutAccountId) throws Exception {
        String content = call.param("comment_content");
        Double star = number(call.param("comment_star"));
        if (content == null || content.trim().isEmpty()) {
            return "请填写评价";
        }
        if (star == null || star < 1 || star > 5) {
            return "请打分";
        }
        data.comments.add(new JSONObject().put(idKey, data.newId())
                .put("help_id", task.getString("help_id"))
                .put("applicant_id", applicant.getString("applicant_id"))
                .put("comment_account_id", String.valueOf(author.id))
                .put("comment_entity_id", author.entityIds.isEmpty() ? "0" : String.valueOf(author.entityIds.get(0)))
                .put("comment_content", content)
                .put("comment_star", String.valueOf(star))
                .put("comment_create_date", System.currentTimeMillis() / 1000)
                .put("comment_user_name", author.userName)
                .put("comment_user_avatar", author.avatarName == null ? "" : author.avatarName)
                .put("about_account_id", aboutAccountId));
        return null;
    }

    private static String commentsAbout(Store store, Tasks data, ServiceStandIn.Call call, String idKey, String listKey)
            throws Exception {
        Store.Account about = account(store, call.param("account_id"));
        if (call.account() == null || about == null) {
            return ServiceStandIn.fail("用户不存在");
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject comment : data.comments) {
            if (comment.has(idKey) && comment.getString("about_account_id").equals(String.valueOf(about.id))) {
                list.add(0, comment);
            }
        }
        return ServiceStandIn.success().put(listKey, page(list, call)).toString();
    }

    /** The grabber's finished tasks and average stars onto view. */
    private static void grabberRecord(Store store, Tasks data, int accountId, JSONObject view) throws Exception {
        int done = 0;
        for (JSONObject applicant : data.applicants.values()) {
            if (applicant.getString("applicant_account_id").equals(String.valueOf(accountId))
                    && "5".equals(applicant.getString("applicant_status"))) {
                done++;
            }
        }
        view.put("success_grab", String.valueOf(done)).put("grab_stars", stars(data, accountId, "assign_comment_id"));
    }

    private static String stars(Tasks data, int accountId, String idKey) throws Exception {
        double sum = 0;
        int n = 0;
        for (JSONObject comment : data.comments) {
            if (comment.has(idKey) && comment.getString("about_account_id").equals(String.valueOf(accountId))) {
                sum += comment.getDouble("comment_star");
                n++;
            }
        }
        return n == 0 ? "0" : String.valueOf(Math.round(sum / n * 10) / 10.0);
    }

    /** The task as its poster sees it: every sign-up, and where each applicant is. */
    private static JSONObject ownerView(Tasks data, JSONObject task) throws Exception {
        JSONObject view = publicView(data, task);
        JSONArray applicants = new JSONArray();
        JSONArray map = new JSONArray();
        for (JSONObject applicant : applicantsOf(data, task)) {
            applicants.put(applicantView(task, applicant));
            map.put(new JSONObject().put("applicant_user_name", applicant.getString("applicant_user_name"))
                    .put("applicant_lat", applicant.getString("applicant_lat"))
                    .put("applicant_lon", applicant.getString("applicant_lon")));
        }
        return view.put("applicants", applicants).put("applicants_map", map);
    }

    /** The task as a grabber sees it: the poster, and the grabber's own sign-up and comments. */
    private static JSONObject grabView(Store store, Tasks data, JSONObject task, Store.Account me, Double lat, Double lon)
            throws Exception {
        JSONObject view = publicView(data, task);
        Store.Account poster = store.accounts.get(task.getInt("account_id"));
        view.put("assign_account_id", String.valueOf(task.getInt("account_id")))
                .put("assign_user_name", poster == null ? "" : poster.userName)
                .put("assign_user_avatar", poster == null || poster.avatarName == null ? "" : poster.avatarName)
                .put("assign_cellphone", poster == null ? "" : poster.phone)
                .put("assign_lat", task.getString("help_lat"))
                .put("assign_lon", task.getString("help_lon"));
        if (lat != null && lon != null) {
            view.put("help_distance", distanceText(meters(lat, lon, task.getDouble("help_lat"), task.getDouble("help_lon"))));
        }
        JSONObject mine = applicantOf(data, task, me.id);
        if (mine != null) {
            // An assignment that awaits the grabber's answer shows the grabber the sign-up stage.
            if ("2".equals(mine.getString("applicant_status")) || "3".equals(mine.getString("applicant_status"))) {
                view.put("help_status", "1");
            }
            view.put("applicant", applicantView(task, mine));
            JSONArray comments = new JSONArray();
            for (JSONObject comment : data.comments) {
                if (comment.has("grab_comment_id") && comment.getString("applicant_id").equals(mine.getString("applicant_id"))) {
                    comments.put(comment);
                }
            }
            view.put("grab_comments", comments);
        }
        return view;
    }

    private static JSONObject publicView(Tasks data, JSONObject task) throws Exception {
        JSONObject view = new JSONObject(task.toString());
        view.remove("account_id");
        view.remove("help_broadcast_radius");
        // A task whose sign-up ended with nobody assigned has expired.
        if ("1".equals(view.getString("help_status")) && task.getLong("help_deadline") * 1000 < System.currentTimeMillis()) {
            view.put("help_status", "4");
        }
        return view.put("help_signup_count", String.valueOf(applicantsOf(data, task).size()));
    }

    private static JSONObject applicantView(JSONObject task, JSONObject applicant) throws Exception {
        JSONObject view = new JSONObject(applicant.toString());
        view.remove("trade_no");
        view.put("help_status", task.getString("help_status"));
        Double lat = number(applicant.getString("applicant_lat"));
        Double lon = number(applicant.getString("applicant_lon"));
        if (lat != null && lon != null) {
            view.put("help_distance", distanceText(meters(lat, lon, task.getDouble("help_lat"), task.getDouble("help_lon"))));
        }
        return view;
    }

    private static List<JSONObject> applicantsOf(Tasks data, JSONObject task) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject applicant : data.applicants.values()) {
            if (applicant.getString("help_id").equals(task.getString("help_id"))) {
                list.add(applicant);
            }
        }
        list.sort((a, b) -> Integer.parseInt(a.optString("applicant_id")) - Integer.parseInt(b.optString("applicant_id")));
        return list;
    }

    private static JSONObject applicantOf(Tasks data, JSONObject task, int accountId) throws Exception {
        for (JSONObject applicant : applicantsOf(data, task)) {
            if (applicant.getString("applicant_account_id").equals(String.valueOf(accountId))) {
                return applicant;
            }
        }
        return null;
    }

    private static List<JSONObject> newestFirst(Tasks data) {
        List<JSONObject> list = new ArrayList<JSONObject>(data.tasks.values());
        list.sort((a, b) -> Integer.parseInt(b.optString("help_id")) - Integer.parseInt(a.optString("help_id")));
        return list;
    }

    /** The page from offset max_id (the count the app already holds), count items long. */
    private static JSONArray page(List<JSONObject> all, ServiceStandIn.Call call) {
        Double from = number(call.param("max_id"));
        Double count = number(call.param("count"));
        int start = from == null ? 0 : Math.max(0, from.intValue());
        int end = count == null ? all.size() : Math.min(all.size(), start + count.intValue());
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            page.put(all.get(i));
        }
        return page;
    }

    private static JSONObject task(Tasks data, String helpId) {
        return helpId == null ? null : data.tasks.get(helpId);
    }

    private static Store.Account account(Store store, String id) {
        Double n = number(id);
        return n == null ? null : store.accounts.get(n.intValue());
    }

    private static JSONArray tagList(Tasks data, int accountId) throws Exception {
        JSONArray list = new JSONArray();
        List<String> tags = data.followed.get(accountId);
        if (tags != null) {
            for (String name : tags) {
                list.put(new JSONObject().put("name", name).put("code", tagCode(name)));
            }
        }
        return list;
    }

    private static String tagName(String code) {
        for (String[] tag : TAGS) {
            if (tag[0].equals(code)) {
                return tag[1];
            }
        }
        return null;
    }

    private static String tagCode(String name) {
        for (String[] tag : TAGS) {
            if (tag[1].equals(name)) {
                return tag[0];
            }
        }
        return null;
    }

    private static Double number(String text) {
        try {
            double value = Double.parseDouble(text);
            return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "500m" or "2km" in meters, or null. */
    private static Double radius(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim().toLowerCase();
        Double value = t.endsWith("km") ? number(t.substring(0, t.length() - 2)) : t.endsWith("m") ? number(t.substring(0, t.length() - 1)) : null;
        return value == null || value <= 0 ? null : t.endsWith("km") ? value * 1000 : value;
    }

    static String distanceText(double meters) {
        return meters < 1000 ? Math.round(meters) + "m" : String.format(java.util.Locale.US, "%.1fkm", meters / 1000);
    }

    /** The great-circle distance in meters. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
