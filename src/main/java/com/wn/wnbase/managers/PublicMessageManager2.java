/*
 * Wraps the server's public-message endpoints, plus the image upload-token request, as
 * asynchronous calls on HttpDataManager. Each method builds a POST parameter list, or a path whose
 * values sit in the query string, sends onStart to the weakly held listener, and then passes path,
 * parameters, cache policy and an anonymous HttpUtil.HttpCallback to executeRequestWithParams. On
 * completion that callback reads the listener again. It passes on the failure status, or hands the
 * raw body and a new response object to handleResponse, and in both cases it then calls
 * finishRequest on itself. The message calls take their tag from the static constants into a final
 * local that the callback captures.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;

import merchant.data.Request.CachePolicy;
import merchant.messagelist.PublicMessage;
import merchant.messagelist.PublicMessageList;
import merchant.premsg.PreMessageList;
import merchant.session.ApiResponse;
import merchant.session.BaseResponse;
import merchant.task.TaskController;

/**
 * Issues the public-message calls. The action constants below are the tags a listener receives in
 * onStart, onFailure and handleResponse, so a listener matches on them to see which call
 * finished.
 */
public class PublicMessageManager2 extends HttpDataManager {
    /**
     * Each method reads one of these tags once, into a final local, when it starts, so onStart,
     * onFailure and handleResponse for one call all carry the same string even if the field is
     * reassigned meanwhile.
     */
    public static String DELETE_ACTION = "delete_public_message";

    public static String CREATE_ACTION = "create_public_message";

    public static String UPDATE_ACTION = "update_public_message";

    public static String QUERY_ACTION = "query_public_message";

    public static String BATCH_DELETE_ACTION = "batch_delete_public_message";

    public static String SINGLE_QUERY_ACTION = "single_query_public_message";

    /**
     * The task controller goes to the base class unchanged; this class declares no instance
     * fields, so per-call state lives only in arguments and callbacks.
     */
    public PublicMessageManager2(final TaskController taskController) {
        super(taskController);
    }

    /**
     * Deletes several messages with one POST and returns true on every path; the outcome arrives
     * only through the listener under BATCH_DELETE_ACTION.
     */
    public boolean batchDeletePublicMessages(int entityId,
                                             ArrayList<String> messageIds, final WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // TextUtils.join puts commas between the ids' texts, for example ["7", "9", "12"] becomes
        // "7,9,12". An empty list gives an empty message_ids value, and the request is still sent.
        String messageIdsString = TextUtils.join(",", messageIds);

        params.add(new BasicNameValuePair("message_ids", messageIdsString));

        params.add(new BasicNameValuePair("entity_id", (entityId + "")));

        // The tag is copied into a final local so the anonymous callback can capture it; that copy
        // fixes the tag for this one request.
        final String action = BATCH_DELETE_ACTION;

        // onStart fires before the request is handed off; a cleared reference skips the notice but
        // not the request.
        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }

        executeRequestWithParams("apiv1/publicmsg/batchdelete", params,
                HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception responseData) {
                        // The weak reference is read again because the listener may have been
                        // collected while the request was in flight.
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }

                        // PublicMessageManager2.super is needed because a plain super inside the
                        // anonymous class would name the callback's own superclass. Sitting
                        // outside the listener check, the call hands this callback to
                        // finishRequest whether or not anyone is still listening.
                        PublicMessageManager2.super.finishRequest(this);
                    };

                    @Override
                    public void onResponse(int statusCode, String response) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // Batch delete, create and delete-style calls parse into a plain
                            // BaseResponse.
                            BaseResponse res = new BaseResponse();
                            handleResponse(action, listener, response, res);
                        }

                        PublicMessageManager2.super.finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * @return 如果参数缺失返回false，操作实物正常执行则返回true
     */
    public boolean createPublicMessage(int entityId,
                                       String type, String content, int versionNo,
                                       final WeakReference<HttpCallback> listenerRef) {
        boolean result = true;

        // Only null type or content stops the call; empty strings pass and are sent. On rejection
        // there is no listener notice and no request.
        if (type != null && content != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // entityId + "" gives the decimal text of the id, for example 42 becomes "42", since
            // BasicNameValuePair holds strings.
            params.add(new BasicNameValuePair("entity_id", (entityId + "")));

            params.add(new BasicNameValuePair("message_type", (type + "")));

            params.add(new BasicNameValuePair("message_content", content));

            final String action = CREATE_ACTION;

            final HttpCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onStart(action);
            }

            // Same flow as the batch delete, tagged CREATE_ACTION.
            executeRequestWithParams("apiv1/publicmsg/create", params,
                    HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                        @Override
                        public void onFailure(int statusCode, Exception responseData) {
                            final HttpCallback listener = listenerRef.get();
                            if (listener != null) {
                                listener.onFailure(action, statusCode);
                            }

                            PublicMessageManager2.super.finishRequest(this);
                        };

                        @Override
                        public void onResponse(int statusCode, String response) {
                            final HttpCallback listener = listenerRef.get();
                            if (listener != null) {
                                BaseResponse res = new BaseResponse();
                                handleResponse(action, listener, response, res);
                            }

                            PublicMessageManager2.super.finishRequest(this);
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
    public boolean updatePublicMessage(int entityId, int messageId,
                                       String type, String messageContent,
                                       final WeakReference<HttpCallback> listenerRef) {
        boolean result = true;

        // Only type and messageContent are checked; the int ids are sent whatever their value.
        if (type != null && messageContent != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("entity_id", (entityId + "")));

            // messageId reaches the server as decimal text, for example 7 becomes "7".
            params.add(new BasicNameValuePair("message_id", (messageId + "")));

            params.add(new BasicNameValuePair("message_type", (type + "")));

            params.add(new BasicNameValuePair("message_content", messageContent));

            final String action = UPDATE_ACTION;

            final HttpCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onStart(action);
            }

            executeRequestWithParams("apiv1/publicmsg/update", params,
                    HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                        @Override
                        public void onFailure(int statusCode, Exception responseData) {
                            final HttpCallback listener = listenerRef.get();
                            if (listener != null) {
                                listener.onFailure(action, statusCode);
                            }

                            PublicMessageManager2.super.finishRequest(this);
                        };

                        @Override
                        public void onResponse(int statusCode, String response) {
                            final HttpCallback listener = listenerRef.get();
                            if (listener != null) {
                                // Unlike create and batch delete, update parses its body into a
                                // single PublicMessage.
                                PublicMessage res = new PublicMessage();
                                handleResponse(action, listener, response, res);
                            }

                            PublicMessageManager2.super.finishRequest(this);
                        }
                    });
        } else {
            result = false;
        }

        return result;
    }

    /**
     * syncMessageId is a long and enters the path as decimal text; the method returns true on
     * every path, with results under QUERY_ACTION.
     */
    public boolean queryPublicMessages(int entityId, long syncMessageId, int maxCount, final WeakReference<HttpCallback> listenerRef) {
        String path = "";

        // A max count of 0 leaves the parameter out of the query
        if (maxCount == 0) {
            // For entityId 3, syncMessageId 100 and maxCount 0 the path is
            // apiv1/publicmsg/query?entity_id=3&sync_message_id=100.
            path = "apiv1/publicmsg/query" + "?entity_id=" + entityId
                    + "&sync_message_id=" + syncMessageId;
        } else {
            // Any other count, negative ones included, is appended as is: with maxCount 10 the
            // same call ends in &max_count=10.
            path = "apiv1/publicmsg/query" + "?entity_id=" + entityId
                    + "&sync_message_id=" + syncMessageId + "&max_count=" + maxCount;
        }

        final String action = QUERY_ACTION;

        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }

        // The parameter list is null because all values already sit in the path.
        executeRequestWithParams(path, null,
                HttpMethod.GET, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception responseData) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }

                        PublicMessageManager2.super.finishRequest(this);
                    };

                    @Override
                    public void onResponse(int statusCode, String response) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {

                            // The list object is made only while a listener exists, so a late body
                            // with no listener is never parsed.
                            PublicMessageList res = new PublicMessageList();
                            handleResponse(action, listener, response, res);
                        }

                        PublicMessageManager2.super.finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * Asks for one message by id and returns true on every path. The id goes in the path, the
     * parameter list is null, and the request is sent with HttpMethod.POST.
     */
    public boolean singleQueryPublicMessage(int messageId, final WeakReference<HttpCallback> listenerRef) {
        String path = "";

        // For messageId 8 the path becomes apiv1/publicmsg/singlequery?message_id=8.
        path = "apiv1/publicmsg/singlequery" + "?message_id=" + messageId;


        final String action = SINGLE_QUERY_ACTION;

        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }

        executeRequestWithParams(path, null,
                HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception responseData) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }

                        PublicMessageManager2.super.finishRequest(this);
                    };

                    @Override
                    public void onResponse(int statusCode, String response) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The body is parsed into a PreMessageList, the type the pre-message
                            // query also uses, and reported under SINGLE_QUERY_ACTION.
                            PreMessageList res = new PreMessageList();
                            handleResponse(action, listener, response, res);
                        }

                        PublicMessageManager2.super.finishRequest(this);
                    }
                });
        return true;
    }


    /**
     * Requests an upload token for one image and returns nothing. Its tag is a literal rather than
     * one of the constants above, so a listener must match that string on its own.
     */
    public void fetchUploadToken(final String imagePath, final WeakReference<HttpCallback> listenerRef) {
        String action = "qinniu_token";

        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(action);
        }

        // READ_NETWORK_ONLY is used here, where the message calls use READ_CACHE_IF_NEEDED; no
        // parameters or path values are sent.
        executeRequestWithParams("apiv1/image/uploadtoken", null,
                HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception responseData) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The literal tag must stay equal to the one passed to onStart above,
                            // or a listener would see the start and the end of this request under
                            // different names.
                            listener.onFailure("qinniu_token", statusCode);
                        }

                        PublicMessageManager2.super.finishRequest(this);
                    };

                    @Override
                    public void onResponse(int statusCode, String response) {
                        final HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // imagePath is set on the response object before handleResponse gets
                            // it, so the requested path stays paired with the token result while
                            // never being sent to the server.
                            ApiResponse res = new ApiResponse();
                            res.imagePath = imagePath;
                            handleResponse("qinniu_token", listener, response, res);
                        }

                        // Runs whether or not the listener survived, so every finished token
                        // request is handed back to the base class.
                        PublicMessageManager2.super.finishRequest(this);
                    }
                });
    }


}
