/*
 * Sends a voucher purchase to apiv1/coupon/purchase as a POST with READ_NETWORK_ONLY, so no cached
 * reply is used. The listener hears onStart under the tag purchase_voucher before the parameters
 * are built. The reply is parsed into a TradeDeadlineResponse through handleResponse, and
 * finishRequest is called after both success and failure.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.HttpUtil;
import merchant.comment.TradeDeadlineResponse;
import merchant.data.Request;
import merchant.task.TaskController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CouponsManager extends HttpDataManager {
    public CouponsManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * Returns true once executeRequestWithParams has been called; the outcome reaches the caller
     * only through the callback. Each argument is turned into text with "" + value, so a null
     * couponId is sent as the string "null" rather than being left out.
     */
    public boolean purchaseVoucher(String couponId, String entityId, String entityAccountId, String amount, final WeakReference<HttpDataManager.HttpCallback> callback) {
        HttpDataManager.HttpCallback listener = callback.get();
        if (listener != null) {
            listener.onStart("purchase_voucher");
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("coupon_id", "" + couponId));
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("entity_account_id", "" + entityAccountId));
        params.add(new BasicNameValuePair("purchase_amount", "" + amount));
        String url = "apiv1/coupon/purchase";
        Log.d("CouponsManager", "url = " + url);
        executeRequestWithParams(url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onFailure(int responseCode, Exception err) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    listener.onFailure("purchase_voucher", responseCode);
                }
                // Reached even when the listener was collected, so the base class still learns the
                // request ended.
                CouponsManager.super.finishRequest(this);
            }

            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onResponse(int responseCode, String body) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    TradeDeadlineResponse respDeadline = new TradeDeadlineResponse();
                    CouponsManager.this.handleResponse("purchase_voucher", listener, body, respDeadline);
                }
                CouponsManager.super.finishRequest(this);
            }
        });
        return true;
    }
}
