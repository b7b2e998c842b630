/*
 * Sends this device's push bind ids (app, channel and user, plus a fixed device type) as a POST
 * through the inherited request machinery and relays the outcome to a weakly held listener. The
 * listener hears onStart before the send, then either a parsed SimpleResponse through
 * handleResponse or onFailure with the status code. A collected listener is skipped silently, but
 * the request's bookkeeping entry is still dropped.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.data.Request.CachePolicy;
import merchant.session.SimpleResponse;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** Registers the Baidu push channel of this device with the service for the signed-in account. */
public class BaiduPushRegistrar extends HttpDataManager {
    /**
     * Passed to every listener call, so a listener shared by several requests can tell this one
     * apart.
     */
    private static final String TAG = "register_baidu";

    public BaiduPushRegistrar(TaskController controller) {
        super(controller);
    }

    /** Sends the bind ids; the listener hears "register_baidu" (onFailure with the status on failure). */
    public void registerBaiduChannel(String appId, String channelId, String userId,
            final WeakReference<HttpCallback> listenerRef) {
        // If the listener is already gone, onStart is skipped but the request is still sent.
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(TAG);
        }
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("app_id", appId));
        args.add(new BasicNameValuePair("channel_id", channelId));
        args.add(new BasicNameValuePair("user_id", userId));
        args.add(new BasicNameValuePair("device_type", "android"));
        // The anonymous callback is also the key of this request in the manager's request map.
        executeRequestWithParams("apiv1/account/registerpush", args, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onResponse(int code, String json) {
                        // The reference is read again at reply time, since the listener may have
                        // been collected while the request ran.
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            handleResponse(TAG, listener, json, new SimpleResponse());
                        }
                        // This runs whether or not a listener remains, so the map entry for this
                        // callback is removed on every reply.
                        finishRequest(this);
                    }

                    @Override
                    public void onFailure(int code, Exception e) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(TAG, code);
                        }
                        // Failure clears the entry the same way, so a failed request cannot stay
                        // tracked.
                        finishRequest(this);
                    }
                });
    }
}
