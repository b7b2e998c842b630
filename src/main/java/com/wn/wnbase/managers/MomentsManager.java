package com.wn.wnbase.managers;

import com.wn.wnbase.util.Base64Encoder;
import com.wn.wnbase.util.HttpUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.session.ApiResponse;
import merchant.session.BaseResponse;
import merchant.moments.MomentThreadsResponse;
import merchant.moments.ReplyResponse;
import merchant.moments.SimpleResponse;
import merchant.moments.ThreadRepliesResponse;
import merchant.data.Request.CachePolicy;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the moments (thread) requests. Each method uses one tag string throughout: it goes to
 * onStart before sending, and back to onFailure or handleResponse when the request
 * finishes.
 */
public class MomentsManager  extends HttpDataManager {
    
    public static boolean enabled;

    public MomentsManager(TaskController taskController) {
        super(taskController);
    }


    /**
     * 说说查询接口
     */
    public void queryMoments(
            String momentsId,
            final WeakReference<HttpCallback> listener) {

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        NameValuePair param1 = new BasicNameValuePair("moments_id", momentsId);
        parameters.add(param1);

        // The listener is held weakly. If its owner is already gone, nothing is notified, but the
        // request is still sent.
        final HttpCallback httpCallback = listener.get();
        if (httpCallback != null) {
            httpCallback.onStart("query_moments");
        }

        // This uses READ_CACHE_IF_NEEDED, like the other thread calls. Only the upload-token
        // request below uses READ_NETWORK_ONLY.
        executeRequestWithParams("apiv1/thread/query",
                parameters,
                HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception error) {
                        // Read the weak reference again here, because the owner may have been
                        // collected while the request was in flight.
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            httpCallback.onFailure("query_moments", code);
                        }

                        // Both onFailure and onResponse end with finishRequest(this), so each
                        // finished request releases its callback once.
                        MomentsManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            // The response class is chosen per endpoint and has to match what
                            // apiv1/thread/query returns.
                            MomentThreadsResponse resp = new MomentThreadsResponse();
                            handleResponse("query_moments", httpCallback, response, resp);
                        }

                        MomentsManager.super.finishRequest(this);
                    }
                });
    }


    /**
     * Creates a thread. The thread is built as JSON, Base64-encoded and sent as the raw body
     * through executeRequest, not as form pairs.
     */
    public void pushMoments(
            MomentThreadsResponse.Thread newThread,
            final WeakReference<HttpCallback> listener) {

        JSONObject params = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {

            params.put("thread_topic", "placeholder");
            params.put("thread_content", newThread.threadContent);
            params.put("thread_moments_id", newThread.momentID);

            // Thumbnail i is paired with image i. The loop length comes from the thumbnails array,
            // so threadImagesDestFileNames must be at least as long. A null thumbnails array
            // throws NullPointerException here, and the catch below does not handle it.
            for (int i = 0; i < newThread.threadImageThumbnailsDestFileNames.length; i++) {
                JSONObject threadImageValue = new JSONObject();
                threadImageValue.put("thumbnail", newThread.threadImageThumbnailsDestFileNames[i]);
                threadImageValue.put("img_name", newThread.threadImagesDestFileNames[i]);
                jsonArray.put(threadImageValue);
            }

            params.put("thread_images", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getBytes() uses the platform default charset. For example, an empty object {} is sent as
        // e30=.
        char[] binaryBody = Base64Encoder.encode(params.toString().getBytes());
        String body = new String(binaryBody);

        final HttpCallback httpCallback = listener.get();
        if (httpCallback != null) {
            httpCallback.onStart("push_moments");
        }

        executeRequest("apiv1/thread/create",
                body,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception error) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            httpCallback.onFailure("push_moments", code);
                        }

                        MomentsManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            SimpleResponse resp = new SimpleResponse();
                            handleResponse("push_moments", httpCallback, response, resp);
                        }

                        MomentsManager.super.finishRequest(this);
                    }
                });
    }


    /**
     * Posts a reply. reply_moments_id, reply_content and reply_thread_id are always sent; the two
     * parent ids are sent only when set.
     */
    public void replyMoments(
            String replyMomentsId,
            MomentThreadsResponse.Reply newReply,
            final WeakReference<HttpCallback> listener) {

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        NameValuePair param0 = new BasicNameValuePair("reply_moments_id", replyMomentsId);
        parameters.add(param0);
        NameValuePair param1 = new BasicNameValuePair("reply_content", newReply.replyContent);
        parameters.add(param1);
        NameValuePair param2 = new BasicNameValuePair("reply_thread_id", newReply.threadID);
        parameters.add(param2);

        // An empty or "0" parentID counts as no parent: the key is left out, not sent as empty or
        // as 0.
        if (!StringUtils.isEmpty(newReply.parentID) && !"0".equals(newReply.parentID)){
            NameValuePair param = new BasicNameValuePair("reply_parent_id", newReply.parentID);
            parameters.add(param);
        }

        // This is checked separately from parentID, so either parent key can be sent without the
        // other.
        if(!StringUtils.isEmpty(newReply.accountParentID) && !"0".equals(newReply.accountParentID)) {
            NameValuePair param = new BasicNameValuePair("reply_acct_parent_id", newReply.accountParentID);
            parameters.add(param);
        }

        final HttpCallback httpCallback = listener.get();
        if (httpCallback != null) {
            httpCallback.onStart("reply_moments");
        }

        executeRequestWithParams("apiv1/thread/reply",
                parameters,
                HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception error) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            httpCallback.onFailure("reply_moments", code);
                        }

                        MomentsManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            ReplyResponse resp = new ReplyResponse();
                            handleResponse("reply_moments", httpCallback, response, resp);
                        }

                        MomentsManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Likes one thread by thread_id. The reply is parsed as a plain BaseResponse.
     */
    public void likeMoments(
            String threadId,
            final WeakReference<HttpCallback> listener) {

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        NameValuePair param1 = new BasicNameValuePair("thread_id", threadId);
        parameters.add(param1);

        final HttpCallback httpCallback = listener.get();
        if (httpCallback != null) {
            httpCallback.onStart("like_moments");
        }

        executeRequestWithParams("apiv1/thread/like",
                parameters,
                HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception error) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            httpCallback.onFailure("like_moments", code);
                        }

                        MomentsManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            BaseResponse resp = new BaseResponse();
                            handleResponse("like_moments", httpCallback, response, resp);
                        }

                        MomentsManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Pages through the replies of a thread, at most 20 per request. Pass a null maxID for the
     * first page.
     */
    public void queryMomentsList(
            String threadId,
            String maxID,
            final WeakReference<HttpCallback> listener) {

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Concatenation turns a null threadId into the text "null"; it does not leave the key out.
        NameValuePair param1 = new BasicNameValuePair("thread_id", threadId + "");
        parameters.add(param1);

        // Only null leaves max_id out; an empty string is still sent.
        if (maxID != null) {
            NameValuePair param2 = new BasicNameValuePair("max_id", maxID);
            parameters.add(param2);
        }

        // The page size is fixed at 20 and sent as the string "20".
        NameValuePair param = new BasicNameValuePair("max_count",  20+ "");
        parameters.add(param);

        final HttpCallback httpCallback = listener.get();
        if (httpCallback != null) {
            httpCallback.onStart("query_moments_list");
        }

        executeRequestWithParams("apiv1/thread/queryreply",
                parameters,
                HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception error) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            httpCallback.onFailure("query_moments_list", code);
                        }

                        MomentsManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            ThreadRepliesResponse resp = new ThreadRepliesResponse();
                            handleResponse("query_moments_list", httpCallback, response, resp);
                        }

                        MomentsManager.super.finishRequest(this);
                    }
                });
    }


    /**
     * Fetches an upload token for one image. The request sends no parameters; imagePath is only
     * attached to the result.
     */
    public void fetchQiniuToken(
            final String imagePath,
            final WeakReference<HttpCallback> listener) {

        final HttpCallback httpCallback = listener.get();
        if (httpCallback != null) {
            httpCallback.onStart("qinniu_token");
        }

        // This is the only GET and the only READ_NETWORK_ONLY request in this class.
        executeRequestWithParams("apiv1/image/uploadtoken",
                null,
                HttpMethod.GET,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception error) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            httpCallback.onFailure("qinniu_token", code);
                        }

                        MomentsManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if (httpCallback != null) {
                            ApiResponse resp = new ApiResponse();
                            // The path is captured when the request is made and set on the
                            // response after formatPath, so each token reply carries the path it
                            // was requested for.
                            resp.imagePath = StringUtils.formatPath(imagePath);
                            handleResponse("qinniu_token", httpCallback, response, resp);
                        }

                        MomentsManager.super.finishRequest(this);
                    }
                });
    }
}
