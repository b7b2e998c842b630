/*
 * Asks apiv1/entity/hotproduct for the hot products of one entity at a given position. It follows
 * the same pattern as the other HttpDataManager subclasses: call onStart, post the form, parse the
 * reply, then finishRequest.
 */
package com.wn.wnbase.managers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.wn.wnbase.util.HttpUtil;
import merchant.catalog2.EntityListResponse;
import merchant.task.TaskController;
import merchant.data.Request;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HotProductManager extends HttpDataManager {
    public HotProductManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * entityId, lat and lng arrive as strings and are posted unchanged, with no parsing or range
     * check. The tag is a local literal, not a shared static field.
     */
    public void queryHotProducts(String entityId, String lat, String lng,
                               WeakReference<HttpCallback> listenerRef) {
        final String tag = "entity_hot_product";
        // onStart is called before the form is built; nothing after it can fail before the send.
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", entityId));
        params.add(new BasicNameValuePair("lat", lat));
        params.add(new BasicNameValuePair("lng", lng));

        // Fire asynchronous POST request
        executeRequestWithParams("apiv1/entity/hotproduct", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        // finishRequest runs on the failure path too, whether or not the listener
                        // is still alive.
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
					        // The reply is parsed into an EntityListResponse. If the listener has
					        // been collected, the reply is dropped and only finishRequest runs.
					        EntityListResponse entityResponse = new EntityListResponse();
                            handleResponse(tag, listener, content, entityResponse);
                        }
                        finishRequest(this);
                    }
                });

    }
}
