/*
 * Wraps the pre-message endpoints and the image upload-token request as asynchronous calls on the
 * HttpDataManager base class. Each public method builds either a POST parameter list or a GET path
 * with its values in the query string, sends onStart to the weakly held listener, and then hands
 * path, parameters, cache policy and an anonymous HttpUtil.HttpCallback to
 * executeRequestWithParams. When the request ends, that callback reads the listener again. It
 * passes on the failure status, or hands the raw body and a new response object of the call's own
 * type to handleResponse. In either branch it then calls finishRequest with itself.
 */
package com.wn.wnbase.managers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;

import merchant.data.Request.CachePolicy;
import merchant.premsg.PreMessageList;
import merchant.session.ApiResponse;
import merchant.session.BaseResponse;
import merchant.task.TaskController;

/**
 * Issues the pre-message create, update, delete and query calls and the upload-token request. Each
 * call tags every listener notice with one action string (onStart, onFailure,
 * handleResponse), so one listener can tell several calls apart.
 */
public class PreMessageManager extends HttpDataManager {

    /**
     * The task controller goes straight to the base class; the manager declares no fields, so each
     * call's context lives only in its arguments and in the callback it creates.
     */
    public PreMessageManager(final TaskController taskController) {
        super(taskController);
    }

    /**
     * Sends message_id and entity_id as POST parameters to the delete endpoint. It returns true on
     * every path, so the only sign of success or failure is the listener notice tagged
     * delete_pre_message.
     */
    public boolean deletePreMessage(int entityId,
                                    String messageId, final WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("message_id", messageId));

        // entityId + "" turns the int into its decimal text, for example 42 becomes "42", because
        // BasicNameValuePair takes string values.
        params.add(new BasicNameValuePair("entity_id", (entityId + "")));

        String action = "delete_pre_message";


        // The listener is read here only for onStart, which fires before the request is handed
        // off; if the reference is already cleared, no start notice goes out but the request is
        // still sent.
        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }

        // The tags in the callbacks below are string literals rather than the local action, so
        // they must be kept equal to it by hand, or a listener would see a start and an end under
        // different names.
        executeRequestWithParams("apiv1/premsg/delete", params,
                HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception responseData) {
                        // The weak reference is read again on completion because the listener may
                        // have been collected while the request was in flight; a null result only
                        // skips the notice.
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("delete_pre_message", statusCode);
                        }

                        // The qualified PreMessageManager.super form is needed because a plain
                        // super inside this anonymous class would name the callback's own
                        // superclass. The call sits outside the listener check, so finishRequest
                        // gets this callback whether or not a listener remains.
                        PreMessageManager.super.finishRequest(this);
                    };

                    @Override
                    public void onResponse(int statusCode, String response) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // Delete, create and update each parse into a plain BaseResponse; only
                            // the query and token calls use other response types.
                            BaseResponse res = new BaseResponse();
                            handleResponse("delete_pre_message", listener, response, res);
                        }

                        PreMessageManager.super.finishRequest(this);
                    }
                });

        return true;
    }

    /**
     * @return 如果参数缺失返回false，操作实物正常执行则返回true
     */
    public boolean createPreMessage(int entityId,
                                    String type, String content, final WeakReference<HttpCallback> listenerRef) {
        boolean result = true;

        // Only null is rejected: empty strings pass this check and are sent. When the check fails,
        // no listener notice fires and no request is made.
        if (type != null && content != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("entity_id", (entityId + "")));

            // type is already a String, so appending "" leaves a non-null value unchanged.
            params.add(new BasicNameValuePair("message_type", (type + "")));

            params.add(new BasicNameValuePair("message_content", content));

            String action = "create_pre_message";

            final HttpCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onStart(action);
            }

            // Same flow as the delete call, with the three values above as POST parameters and
            // create_pre_message as the tag.
            executeRequestWithParams("apiv1/premsg/create", params,
                    HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                        @Override
                        public void onFailure(int statusCode, Exception responseData) {
                            final HttpCallback listener = listenerRef.get();
                            if (listener != null) {
                                listener.onFailure("create_pre_message", statusCode);
                            }

                            PreMessageManager.super.finishRequest(this);
                        };

                        @Override
                        public void onResponse(int statusCode, String response) {
                            final HttpCallback listener = listenerRef.get();
                            if (listener != null) {
                                BaseResponse res = new BaseResponse();
                                handleResponse("create_pre_message", listener, response, res);
                            }

                            PreMessageManager.super.finishRequest(this);
                        }
                    });
        } else {
            result = false;
        }

        return result;
    }

    /**
     * @return 如果参数缺失返回false，操作实物正常执行则返回true
     */
    public boolean updatePreMessage(int entityId, int messageId,
                                    String type, String messageContent, final WeakReference<HttpCallback> listenerRef) {
        boolean result = true;

        // Only type and messageContent are checked; entityId and messageId are ints and are sent
        // whatever their value.
        if (type != null && messageContent != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("entity_id", (entityId + "")));

            // messageId is an int here while deletePreMessage takes it as a String; both reach the
            // server as decimal text, for example 7 becomes "7".
            params.add(new BasicNameValuePair("message_id", (messageId + "")));

            params.add(new BasicNameValuePair("message_type", (type + "")));

            params.add(new BasicNameValuePair("message_content", messageContent));

            String action = "update_pre_message";

            final HttpCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onStart(action);
            }

            executeRequestWithParams("apiv1/premsg/update", params,
                    HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                        @Override
                        public void onFailure(int statusCode, Exception responseData) {
                            final HttpCallback listener = listenerRef.get();
                            if (listener != null) {
                                listener.onFailure("update_pre_message", statusCode);
                            }

                            PreMessageManager.super.finishRequest(this);
                        };

                        @Override
                        public void onResponse(int statusCode, String response) {
                            final HttpCallback listener = listenerRef.get();
                            if (listener != null) {
                                BaseResponse res = new BaseResponse();
                                handleResponse("update_pre_message", listener, response, res);
                            }

                            PreMessageManager.super.finishRequest(this);
                        }
                    });
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns true on every path; the result arrives through the listener under query_pre_message
     * and is parsed into a PreMessageList.
     */
    public boolean queryPreMessages(final int entityId,
                                    String messageType, String sort, long messageVersionNo, int maxCount, final WeakReference<HttpCallback> listenerRef) {
        // The values are joined into the path as given. For entityId 5, messageType text, sort
        // desc, messageVersionNo 0 and maxCount 20 the path is
        // apiv1/premsg/query?entity_id=5&message_type=text&sort=desc&message_version_no=0&max_count=20.
        // A null messageType or sort appears as the text null.
        String path = "apiv1/premsg/query" + "?entity_id="+ entityId +
                "&message_type=" + messageType +
                "&sort=" + sort +
                "&message_version_no=" + messageVersionNo +
                "&max_count=" + maxCount;

        String action = "query_pre_message";

        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }

        // The parameter list is null because every value already travels in the path.
        executeRequestWithParams(path, null,
                HttpMethod.GET, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception responseData) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("query_pre_message", statusCode);
                        }

                        PreMessageManager.super.finishRequest(this);
                    };

                    @Override
                    public void onResponse(int statusCode, String response) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The response object is built only when a listener is still present,
                            // so a body that arrives after the listener is gone is never parsed.
                            PreMessageList res = new PreMessageList();
                            handleResponse("query_pre_message", listener, response, res);
                        }

                        PreMessageManager.super.finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * Requests an upload token tied to one image path and returns nothing. It uses
     * READ_NETWORK_ONLY, where every message call in this class uses READ_CACHE_IF_NEEDED.
     */
    public void fetchUploadToken(final String imagePath, final WeakReference<HttpCallback> listenerRef) {
        String action = "qinniu_token";

        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }

        // No parameters and no path values are sent; the image path stays on the client side.
        executeRequestWithParams("apiv1/image/uploadtoken", null,
                HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception responseData) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("qinniu_token", statusCode);
                        }

                        PreMessageManager.super.finishRequest(this);
                    };

                    @Override
                    public void onResponse(int statusCode, String response) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The caller's imagePath is set on the response object before
                            // handleResponse receives it, so the path requested goes along with
                            // the token result without being sent to the server.
                            ApiResponse res = new ApiResponse();
                            res.imagePath = imagePath;
                            handleResponse("qinniu_token", listener, response, res);
                        }

                        // As in the other callbacks, this runs whether or not the listener
                        // survived.
                        PreMessageManager.super.finishRequest(this);
                    }
                });
    }


}
