/*
 * Sends avatar and image requests through the HttpDataManager request machinery and passes each
 * outcome to a caller's HttpCallback. Each public method calls onStart, builds its form pairs and
 * calls executeRequestWithParams with an anonymous HttpUtil.HttpCallback. That callback looks up
 * the listener again and hands the body to handleResponse, or back as raw text in downloadFile. It
 * then calls finishRequest with itself. finishRequest receives that inner callback, not the
 * listener, and each of the eight callback branches reaches it on both success and failure.
 */
package com.wn.wnbase.managers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;

import merchant.data.Request.CachePolicy;
import merchant.session.ApiResponse;
import merchant.session.EntityResponse;
import merchant.session.SimpleResponse;
import merchant.task.TaskController;

/**
 * Same request pattern as VouchersManager. The key given to onStart is reused for onFailure
 * on failure and handleResponse on success. The weakly held listener is looked up again in each
 * callback, so a collected listener gets nothing.
 */
public class AvatarManager extends HttpDataManager {
    public AvatarManager(TaskController controller) {
        super(controller);
    }

    /**
     * Fetches an upload token with a GET to apiv1/image/uploadtoken and no parameters, under
     * READ_NETWORK_ONLY, where the same request in VouchersManager uses READ_CACHE_IF_NEEDED.
     * imagePath is not sent; the closure keeps it for the response object.
     */
    public void getUploadToken(final String imagePath, final WeakReference<HttpCallback> listenerRef) {
        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart("qinniu_token");
        }
        String url = "apiv1/image/uploadtoken";
        executeRequestWithParams(url, null, HttpMethod.GET,
                CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {

                    @Override
                    public void onResponse(int code, String json) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ApiResponse response = new ApiResponse();
                            // The local path is set on the ApiResponse before handleResponse
                            // receives it, so the object handed over carries the image the token
                            // was asked for.
                            response.imagePath = imagePath;
                            handleResponse("qinniu_token", listener, json, response);
                        }
                        // Placed after the listener check, so the request is finished even when
                        // the listener has been collected.
                        finishRequest(this);
                    }

                    @Override
                    public void onFailure(int code, Exception e) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("qinniu_token",
                                    code);
                        }
                        finishRequest(this);
                    }
                });
    }


    /**
     * Posts entity_id and entity_avatar to apiv1/entity/uploadavatar. The int id is turned into
     * decimal text by concatenation, so 42 is sent as "42". A successful body is handled as a
     * SimpleResponse under the fixed key upload_avatar.
     */
    public void uploadAvatar(int entity_id, String entity_avatar, final WeakReference<HttpCallback> listenerRef) {
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart("upload_avatar");
        }
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("entity_id", "" + entity_id));
        args.add(new BasicNameValuePair("entity_avatar", entity_avatar));

        String url = "apiv1/entity/uploadavatar";
        executeRequestWithParams(url, args, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception e) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("upload_avatar",
                                    code);
                        }
                        finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            SimpleResponse simpleResponse = new SimpleResponse();
                            handleResponse("upload_avatar", listener, response,
                                    simpleResponse);

                        }
                        finishRequest(this);
                    }
                });

    }

    /**
     * Unlike getUploadToken and uploadAvatar, the key here comes from the caller, so several
     * downloads for different entities can report to one listener under distinct keys. Only
     * entity_id is posted, and a successful body is handled as an EntityResponse.
     */
    public void downloadAvatar(final String key, int entity_id, final WeakReference<HttpCallback> listenerRef) {
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(key);
        }
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("entity_id", "" + entity_id));
        String url = "apiv1/entity/downloadavatar";
        executeRequestWithParams(url, args, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception e) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(key,
                                    code);
                        }
                        finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            EntityResponse entityResponse = new EntityResponse();
                            handleResponse(key, listener, response, entityResponse);
                        }
                        finishRequest(this);
                    }
                });

    }



    /**
     * The caller's url goes to executeRequestWithParams as given, with no parameters and a GET, so
     * no path prefix is added in this method.
     */
    public void downloadFile(final String key, String url, final WeakReference<HttpCallback> listenerRef) {
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(key);
        }
        executeRequestWithParams(url, null, HttpMethod.GET,
                CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int code, Exception e) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(key,
                                    code);
                        }
                        finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The body is not parsed: onResult receives the key, true, null and
                            // the raw response text, so any decoding is left to the listener.
                            listener.onResult(key, true, null, response);
                        }
                        finishRequest(this);
                    }
                });
    }


}
