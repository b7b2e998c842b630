/*
 * Fetches two pieces of remote content through HttpDataManager. The first is wn_phone.json, read
 * from the cache when possible and handed to the listener as the raw body. The second is the help
 * text from apiv1/help/service, requested with READ_NETWORK_ONLY and parsed into a HelpResponse.
 * Both report onStart, then either onFailure or a result, and call finishRequest from the
 * callback. readHelpAsset reads the bundled help.json for the branch that skips the server.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.text.TextUtils;

import com.wn.wnbase.util.HttpUtil;
import merchant.data.Request;
import merchant.session.HelpResponse;
import merchant.task.TaskController;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class HelpConfigManager extends HttpDataManager {
    public HelpConfigManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * Sends a GET with null parameters; on success the body goes to onResult unparsed, with
     * success true and a null message, so the listener must parse the JSON itself.
     */
    public void loadConfig(final WeakReference<HttpDataManager.HttpCallback> callback) {
        HttpDataManager.HttpCallback listener = callback.get();
        if (listener != null) {
            listener.onStart("get_config");
        }
        executeRequestWithParams("wn_phone.json", null, HttpDataManager.HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onFailure(int responseCode, Exception err) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    listener.onFailure("get_config", responseCode);
                }
                HelpConfigManager.super.finishRequest(this);
            }

            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onResponse(int responseCode, String body) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    listener.onResult("get_config", true, null, body);
                }
                HelpConfigManager.super.finishRequest(this);
            }
        });
    }

    /**
     * The context is used only by the asset branch.
     */
    public void loadHelp(Context context, final WeakReference<HttpDataManager.HttpCallback> callback) {
        HttpDataManager.HttpCallback listener = callback.get();
        if (listener != null) {
            listener.onStart("get_help");
        }
        String url = "apiv1/help/service";
        boolean isUseServer = !TextUtils.isEmpty(url);
        if (!isUseServer) {
            // Fall back to the bundled help asset
            HelpResponse helpResp = new HelpResponse();
            String help = readHelpAsset(context);
            handleResponse("get_help", listener, help, helpResp);
            return;
        }
        executeRequestWithParams(url, null, HttpDataManager.HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onFailure(int responseCode, Exception err) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    listener.onFailure("get_help", responseCode);
                }
                HelpConfigManager.super.finishRequest(this);
            }

            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onResponse(int responseCode, String body) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    HelpResponse response = new HelpResponse();
                    HelpConfigManager.this.handleResponse("get_help", listener, body, response);
                }
                HelpConfigManager.super.finishRequest(this);
            }
        });
    }

    /**
     * Reads help.json from the app assets in one pass: the buffer is sized from available(),
     * filled by a single read and decoded as UTF-8. Any exception, such as a missing asset, is
     * printed and null is returned.
     */
    private String readHelpAsset(Context context) {
        String helpJson = null;
        try {
            InputStream inStream = context.getResources().getAssets().open("help.json");
            int length = inStream.available();
            byte[] buffer = new byte[length];
            inStream.read(buffer);
            inStream.close();
            helpJson = new String(buffer, "utf-8");
            return helpJson;
        } catch (Exception e) {
            e.printStackTrace();
            return helpJson;
        }
    }
}
