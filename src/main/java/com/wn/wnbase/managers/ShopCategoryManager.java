/*
 * Loads the shop category list and keeps the parsed result in a static field shared by every
 * instance of this manager. A call that finds a stored response whose isSuccess is true answers
 * the listener at once. Otherwise it sends a GET to the category endpoint and parses the body with
 * JsonParser into a new CategoryResponse before reporting.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;

import merchant.account.CategoryResponse;
import merchant.data.Request;
import merchant.json.JsonParser;
import merchant.task.TaskController;

public class ShopCategoryManager extends HttpDataManager {

    /**
     * Shared cache across all instances. It is set before parsing and reset to null on a parse
     * error. A response that parsed but reports failure stays stored, but the isSuccess check
     * makes the next call fetch again.
     */
    public static CategoryResponse shopCategory;

    public ShopCategoryManager(TaskController controller) {
        super(controller);
    }

    public void requestShopCategories(final WeakReference<HttpDataManager.HttpCallback> ref) {
        // A cached successful result is returned at once, without onStart or any network
        // call.
        if (shopCategory != null && shopCategory.isSuccess()) {
            HttpCallback listener = ref.get();
            if (listener != null) {
                listener.onResult("HTTP_REQUEST_SHOP_CATEGORY", true, null, shopCategory);
            }
            return;
        }

        HttpCallback listener = ref.get();
        if (listener != null) {
            listener.onStart("HTTP_REQUEST_SHOP_CATEGORY");
        }

        executeRequestWithParams("apiv1/entity/category", null,
                HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure("HTTP_REQUEST_SHOP_CATEGORY", statusCode);
                        }
                        ShopCategoryManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            handleCategoryResponse("HTTP_REQUEST_SHOP_CATEGORY", listener, responseString);
                        }
                        ShopCategoryManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * The only action handled is HTTP_REQUEST_SHOP_CATEGORY, compared ignoring case; any other
     * action does nothing.
     */
    private void handleCategoryResponse(String action, HttpCallback listener, String responseString) {
        if (listener != null) {
            if (action.equalsIgnoreCase("HTTP_REQUEST_SHOP_CATEGORY")) {
                CategoryResponse response = new CategoryResponse();
                // Assigned before parsing, so the field briefly holds an unfilled object. The
                // catch below clears it, so a failed parse leaves no entry behind.
                shopCategory = response;
                try {
                    JsonParser.parse(responseString, response);
                }catch (Exception e) {
                    shopCategory = null;
                    listener.onResult(action, false, "Parse error", null);
                    return;
                }
                // true here means only that parsing worked. The response's own success flag is not
                // checked, which is why the cache check tests isSuccess.
                listener.onResult(action, true, null, response);
                return;
            }
        }
    }
}
