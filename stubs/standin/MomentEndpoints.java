/*
 * The stand-in service's endpoints for moments: threads of a moments id (create, query),
 * likes and replies (reply, queryreply). A thread is kept as the JSON that apiv1/thread/query
 * answers, with its likers and replies; thread_has_like is worked out for the asking account.
 * A reply's reply_id and reply_thread_id are both the reply's own id (the app uses the one as a
 * parent id and the other as the paging cursor max_id). The upload token is ImageEndpoints'.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MomentEndpoints {

    /** The threads by thread id. */
    public static final Map<Integer, JSONObject> threads = new ConcurrentHashMap<Integer, JSONObject>();
    private static final AtomicInteger nextThreadId = new AtomicInteger(700);
    private static final AtomicInteger nextReplyId = new AtomicInteger(9000);

    /** Stores a thread of this author in the moments id, as apiv1/thread/create does. */
    public static JSONObject thread(Store.Account author, String momentsId, String content, JSONArray images) throws Exception {
        int id = nextThreadId.getAndIncrement();
        JSONObject thread = new JSONObject().put("thread_id", String.valueOf(id))
                .put("thread_moments_id", momentsId).put("thread_content", content)
                .put("thread_topic", "").put("thread_status", 1).put("thread_reply_count", 0)
                .put("thread_user_name", name(author)).put("thread_account_id", author.id)
                .put("thread_like_count", 0)
                .put("thread_avatar_path", author.avatarName == null ? "" : author.avatarName)
                .put("thread_baseinfo_version_no", System.currentTimeMillis() / 1000)
                .put("thread_images", images).put("replies", new JSONArray()).put("thread_like_name", new JSONArray());
        threads.put(id, thread);
        return thread;
    }

    private static String name(Store.Account account) {
        return account.userName == null ? account.phone : account.userName;
    }

    private static JSONObject find(String threadId) {
        try {
            return threadId == null ? null : threads.get(Integer.parseInt(threadId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean likedBy(JSONObject thread, Store.Account account) throws Exception {
        JSONArray likers = thread.getJSONArray("thread_like_name");
        for (int i = 0; i < likers.length(); i++) {
            if (likers.getJSONObject(i).getString("thread_like_account_id").equals(String.valueOf(account.id))) {
                return true;
            }
        }
        return false;
    }

    static void register(final ServiceStandIn s) {
        threads.clear();

        // The body is the thread's JSON in Base64 (MomentsManager.pushMoments).
        s.handle("apiv1/thread/create", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject sent;
            try {
                sent = new JSONObject(new String(Base64.getMimeDecoder().decode(call.body.trim()), "UTF-8"));
            } catch (Exception e) {
                return ServiceStandIn.fail("内容格式错误");
            }
            if (sent.optString("thread_moments_id").isEmpty() || sent.optString("thread_content").trim().isEmpty()) {
                return ServiceStandIn.fail("内容不能为空");
            }
            JSONObject thread = thread(account, sent.getString("thread_moments_id"), sent.getString("thread_content"),
                    sent.optJSONArray("thread_images") == null ? new JSONArray() : sent.getJSONArray("thread_images"));
            return ServiceStandIn.success().put("thread_id", thread.getString("thread_id")).toString();
        });

        // The threads of one moments id, newest first.
        s.handle("apiv1/thread/query", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            String momentsId = call.param("moments_id");
            if (momentsId == null || momentsId.isEmpty()) {
                return ServiceStandIn.fail("缺少moments_id");
            }
            List<Integer> ids = new ArrayList<Integer>(threads.keySet());
            ids.sort((a, b) -> b - a);
            JSONArray list = new JSONArray();
            for (Integer id : ids) {
                JSONObject thread = threads.get(id);
                if (momentsId.equals(thread.getString("thread_moments_id"))) {
                    list.put(new JSONObject(thread.toString()).put("thread_has_like", likedBy(thread, account) ? "Y" : "N"));
                }
            }
            return ServiceStandIn.success().put("threads", list).toString();
        });

        s.handle("apiv1/thread/like", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject thread = find(call.param("thread_id"));
            if (thread == null) {
                return ServiceStandIn.fail("说说不存在");
            }
            if (likedBy(thread, account)) {
                return ServiceStandIn.fail("已经赞过了");
            }
            thread.getJSONArray("thread_like_name").put(new JSONObject()
                    .put("thread_like_account_id", String.valueOf(account.id)).put("thread_like_user_name", name(account)));
            thread.put("thread_like_count", thread.getInt("thread_like_count") + 1);
            return ServiceStandIn.success().toString();
        });

        s.handle("apiv1/thread/reply", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            JSONObject thread = find(call.param("reply_thread_id"));
            if (thread == null || !thread.getString("thread_moments_id").equals(call.param("reply_moments_id"))) {
                return ServiceStandIn.fail("说说不存在");
            }
            String content = call.param("reply_content");
            if (content == null || content.trim().isEmpty()) {
                return ServiceStandIn.fail("回复内容不能为空");
            }
            String parentId = call.param("reply_parent_id");
            String parentAccount = call.param("reply_acct_parent_id");
            String parentName = "";
            if (parentAccount != null) {
                Store.Account parent = s.store.accounts.get(Integer.parseInt(parentAccount));
                parentName = parent == null ? "" : name(parent);
            }
            String id = String.valueOf(nextReplyId.getAndIncrement());
            long version = System.currentTimeMillis() / 1000;
            thread.getJSONArray("replies").put(new JSONObject().put("reply_id", id).put("reply_thread_id", id)
                    .put("reply_content", content).put("reply_parent_id", parentId == null ? "0" : parentId)
                    .put("reply_account_id", String.valueOf(account.id)).put("reply_baseinfo_version_no", version)
                    .put("reply_user_name", name(account))
                    .put("reply_account_parent_id", parentAccount == null ? "0" : parentAccount)
                    .put("reply_account_parent_user_name", parentName));
            thread.put("thread_reply_count", thread.getInt("thread_reply_count") + 1);
            return ServiceStandIn.success().put("reply_id", id).put("reply_baseinfo_version_no", String.valueOf(version)).toString();
        });

        // A thread's replies, newest first: max_count of them below max_id (from the newest without it).
        s.handle("apiv1/thread/queryreply", call -> {
            JSONObject thread = find(call.param("thread_id"));
            if (thread == null) {
                return ServiceStandIn.fail("说说不存在");
            }
            String maxId = call.param("max_id");
            int below = maxId == null || maxId.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(maxId);
            int count = call.param("max_count") == null ? 20 : Integer.parseInt(call.param("max_count"));
            JSONArray replies = thread.getJSONArray("replies");
            JSONArray page = new JSONArray();
            for (int i = replies.length() - 1; i >= 0 && page.length() < count; i--) {
                if (replies.getJSONObject(i).getInt("reply_id") < below) {
                    page.put(replies.getJSONObject(i));
                }
            }
            return ServiceStandIn.success().put("replies", page).toString();
        });
    }
}
