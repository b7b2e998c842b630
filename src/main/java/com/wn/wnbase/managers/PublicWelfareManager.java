/*
 * Builds POST parameter lists for public welfare requests (project list, project detail, donation,
 * gift code scan and claim) and sends each one through send. send reports onStart, posts with the
 * network-only cache policy, and then either parses the reply into the response object it was
 * given and reports onResult, or reports onFailure with the status. Each request method passes its
 * own tag, so one listener can tell the replies apart, and a new response object on every call.
 * Values are joined with an empty string, so a null argument is sent as the text "null" rather
 * than throwing.
 */
package com.wn.wnbase.managers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;

import merchant.catalog2.PublicWelfareListResponse;
import merchant.catalog2.PublicWelfareResponse;
import merchant.catalog2.TradeResponse;
import merchant.comment.TradeDeadlineResponse;
import merchant.config.ApiPaths;
import merchant.data.Request;
import merchant.json.JsonParser.ApiResponse;
import merchant.session.BaseResponse;
import merchant.task.TaskController;

/** Public welfare (charity) projects: list, detail, donation, and the gift QR scan and claim. */
public class PublicWelfareManager extends HttpDataManager {

    public PublicWelfareManager(TaskController controller) {
        super(controller);
    }

    /** One page of 20 projects near the city, starting after the offset items already held. */
    public void queryWelfareList(int offset, String cityName, WeakReference<HttpCallback> ref) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("max_id", offset + ""));
        // The page size is fixed at 20 and does not depend on the caller.
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("city", cityName + ""));
        send("queryPublicWelfareList", ApiPaths.publicWelfareListPath, params,
                new PublicWelfareListResponse(), ref);
    }

    public void queryWelfareDetail(String productId, WeakReference<HttpCallback> ref) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("product_id", productId + ""));
        send("queryPublicWelfareDetail", ApiPaths.publicWelfarePath, params,
                new PublicWelfareResponse(), ref);
    }

    /** Donates amount to the project; the reply is the trade to pay. */
    public void purchaseWelfare(String productId, String entityId, String entityAccountId,
                                String amount, WeakReference<HttpCallback> ref) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("product_id", productId + ""));
        params.add(new BasicNameValuePair("entity_id", entityId + ""));
        params.add(new BasicNameValuePair("entity_account_id", entityAccountId + ""));
        params.add(new BasicNameValuePair("purchase_amount", amount + ""));
        // This path is a literal relative path rather than an ApiPaths constant, so the base class
        // prefixes it with the service root like the others.
        send("PublicWelfarePurchase", "apiv1/spotproduct/purchase", params,
                new TradeDeadlineResponse(), ref);
    }

    /** Checks a scanned spot-product gift code; the reply names the trade to claim. */
    public void scanQrCode(String bizNo, WeakReference<HttpCallback> ref) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("biz_no", bizNo + ""));
        // The reply is parsed as a TradeResponse, whose trade the caller then passes to
        // claimWelfare.
        send("scanqrcode", ApiPaths.scanQrCodePath, params, new TradeResponse(), ref);
    }

    public void claimWelfare(String tradeBizNo, WeakReference<HttpCallback> ref) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_biz_no", tradeBizNo + ""));
        // BaseResponse carries only the success flag and the error message.
        send("claim", ApiPaths.claimPath, params, new BaseResponse(), ref);
    }

    /**
     * The response object is filled in place by handleResponse, so each call needs its own
     * instance.
     */
    private void send(final String tag, String url, List<NameValuePair> params,
                      final ApiResponse response, final WeakReference<HttpCallback> ref) {
        // A listener that is already gone gets no onStart, but the request is still sent.
        HttpCallback listener = ref.get();
        if (listener != null) {
            listener.onStart(tag);
        }
        // POST sends the list through the parameter path of the base class; an empty list is sent
        // as no parameters.
        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure(tag, statusCode);
                        }
                        // The anonymous callback is the key under which the request was
                        // registered, so passing this removes exactly this request.
                        finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String content) {
                        // Read again at reply time, since the listener may have been collected
                        // while the request ran.
                        HttpCallback listener = ref.get();
                        if (listener != null) {
                            handleResponse(tag, listener, content, response);
                        }
                        // Runs even when no listener remains, so the tracking entry is always
                        // dropped.
                        finishRequest(this);
                    }
                });
    }
}
