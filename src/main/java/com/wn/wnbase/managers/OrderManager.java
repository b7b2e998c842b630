/*
 * Sends order-related POST requests through the HttpDataManager base. Each method builds
 * name/value parameters, tells the weakly held caller that the request has started through onStart
 * with a tag, and then executes with a network-only cache policy. The anonymous HttpUtil callback
 * reads the weak reference again when the request completes. A response is parsed into a fresh
 * response object through handleResponse, and a failure forwards only the status code. In both
 * cases finishRequest is then called. The tag lets one shared callback tell the requests apart,
 * and test mode picks between customer and merchant endpoints for the two order queries.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.HttpUtil;

import merchant.data.Request;
import merchant.payresult.SimpleResultResponse;
import merchant.payresult.SimpleTradeResponse;
import merchant.payresult.TradeDetailResponse;
import merchant.payresult.TradeOrderResponse;
import merchant.payresult.TradePayResponse;
import merchant.payresult.TradeStatusResponse;
import merchant.task.TaskController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 交易管理器
 */
public class OrderManager extends HttpDataManager {

    /**
     * The controller is passed to the base class.
     */
    public OrderManager(TaskController controller) {
        super(controller);
    }

    /**
     * 订单查询
     *
     * @param orderFlag
     * @param maxId
     * @param callback
     */
    public void queryOrders(int orderFlag, int maxId, WeakReference<HttpCallback> callback) {
        // Test mode selects the customer's own-order endpoint and tag; otherwise the merchant
        // entity endpoint is used, with a different tag, so callers can tell them apart.
        String url = null;
        String tag = null;
        boolean testMode = WNBaseApplication.getInstance().isTestMode();
        if (testMode) {
            url = "apiv1/account/querymyorder";
            tag = "order_customer_query";
        }
        else {
            url = "apiv1/account/queryentityorder";
            tag = "order_merchant_query";
        }

        final WeakReference<HttpCallback> callbackRef = callback;
        // tag is assigned twice, so it cannot be captured by the inner class; tag2 is its final
        // copy.
        final String tag2 = tag;
        // onStart runs synchronously before the request is sent, and only if the caller is still
        // referenced.
        HttpCallback startCallback = callbackRef.get();
        if (startCallback != null) {
            startCallback.onStart(tag);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("order_flag", orderFlag + ""));
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        // Each page asks for a fixed 20 entries; orderFlag and maxId are sent as decimal strings,
        // so 5 becomes "5".
        params.add(new BasicNameValuePair("count", "20"));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // Failures reach the caller through onFailure with the status code, never
                    // through onResult.
                    callback.onFailure(tag2, statusCode);
                }
                // finishRequest runs on every completion, even when the caller is gone and nothing
                // was delivered.
                OrderManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    TradeOrderResponse orderResponse = new TradeOrderResponse();
                    // A new TradeOrderResponse is created for each response and filled through the
                    // base's handleResponse.
                    OrderManager.this.handleResponse(tag2, callback, response, orderResponse);
                }
                OrderManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 订单详细查询
     *
     * @param tradeNo
     * @param orderFlag
     * @param callback
     */
    public void queryOrderDetail(String tradeNo, int orderFlag, WeakReference<HttpCallback> callback) {
        String url = null;
        String tag = null;
        boolean testMode = WNBaseApplication.getInstance().isTestMode();
        // Same test-mode split as queryOrders, with detail endpoints and their own tags.
        if (testMode) {
            url = "apiv1/account/querymyorderdetail";
            tag = "order_customer_query_detail";
        }
        else {
            url = "apiv1/account/queryentityorderdetail";
            tag = "order_merchant_query_detail";
        }

        final WeakReference<HttpCallback> callbackRef = callback;
        final String tag2 = tag;
        HttpCallback startCallback = callbackRef.get();
        if (startCallback != null) {
            startCallback.onStart(tag);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_no", tradeNo));
        params.add(new BasicNameValuePair("order_flag", orderFlag + ""));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure(tag2, statusCode);
                }
                OrderManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    TradeDetailResponse orderResponse = new TradeDetailResponse();
                    OrderManager.this.handleResponse(tag2, callback, response, orderResponse);
                }
                OrderManager.super.finishRequest(this);
            }
        });
    }


    /**
     * 用户扫码交易查询详细
     *
     * @param tradeNo
     * @param callback
     */
    public void queryQrcodeOrderDetail(String tradeNo, WeakReference<HttpCallback> callback) {
        String url = null;
        String tag = null;
        // This query has no test-mode split, so the endpoint and tag are fixed.
        url = "apiv1/seckill/querytradedetail";
        tag = "order_qrcode_query_detail";

        final WeakReference<HttpCallback> callbackRef = callback;
        final String tag2 = tag;
        HttpCallback startCallback = callbackRef.get();
        if (startCallback != null) {
            startCallback.onStart(tag);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_no", tradeNo));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure(tag2, statusCode);
                }
                OrderManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // Parses into the same TradeDetailResponse type as queryOrderDetail; only the
                    // tag tells the caller which query answered.
                    TradeDetailResponse orderResponse = new TradeDetailResponse();
                    OrderManager.this.handleResponse(tag2, callback, response, orderResponse);
                }
                OrderManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 用户确认收货
     */
    public void receiveOrder(String tradeBizNo, WeakReference<HttpCallback> callback) {

        // tag is assigned once here, so the inner class captures it directly without a final copy.
        String tag = "order_customer_receive";
        final WeakReference<HttpCallback> callbackRef = callback;
        HttpCallback startCallback = callbackRef.get();
        if (startCallback != null) {
            startCallback.onStart(tag);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_biz_no", tradeBizNo));

        String url = "apiv1/seckill/receive";
        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure(tag, statusCode);
                }
                OrderManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // A confirm-receipt response is parsed as a TradeStatusResponse.
                    TradeStatusResponse orderResponse = new TradeStatusResponse();
                    OrderManager.this.handleResponse(tag, callback, response, orderResponse);
                }
                OrderManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 用户评论
     */
    public void createComment(String tradeNo, String bizFlag, float rating, String comment, WeakReference<HttpCallback> callback) {

        String url = null;
        // The business flag selects the endpoint, for example "public-welfare" shares the
        // spot-product endpoint. An unmatched flag leaves url null, and the request is still
        // passed on with it; a null bizFlag throws at equals.
        if (bizFlag.equals("seckill")) {
            url = "apiv1/seckill/createcomment";
        }
        else if (bizFlag.equals("spot-product") || bizFlag.equals("public-welfare")) {
            url = "apiv1/spotproduct/createcomment";
        }
        else if (bizFlag.equals("pre-product")) {
            url = "apiv1/product/createcomment";
        }
        else if (bizFlag.equals("booking-service")) {
            url = "apiv1/booking/createcomment";
        }

        // All four comment endpoints report under this one tag.
        String tag = "order_customer_comment";
        final WeakReference<HttpCallback> callbackRef = callback;
        HttpCallback startCallback = callbackRef.get();
        if (startCallback != null) {
            startCallback.onStart(tag);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_no", tradeNo));
        // The float rating becomes its Java string form, so 4f is sent as "4.0" and 4.5f as "4.5".
        params.add(new BasicNameValuePair("comment_star", rating + ""));
        params.add(new BasicNameValuePair("comment_content", comment));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure(tag, statusCode);
                }
                OrderManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    SimpleTradeResponse orderResponse = new SimpleTradeResponse();
                    OrderManager.this.handleResponse(tag, callback, response, orderResponse);
                }
                OrderManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 商家发货
     *
     * @param tradeBizNo
     * @param callback
     */
    public void deliverOrder(String tradeBizNo, WeakReference<HttpCallback> callback) {
        final WeakReference<HttpCallback> callbackRef = callback;
        // startCallback is read once, for the start notice. The callbacks below re-read callbackRef
        // because the caller may be gone by then.
        final HttpCallback startCallback = callbackRef.get();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_biz_no", tradeBizNo));

        if (startCallback != null) {
            // This literal tag is repeated in onFailure and onResponse below, and all three must
            // stay equal for callers to match them.
            startCallback.onStart("order_merchant_delivery");
        }

        String url = "apiv1/seckill/delivery";
        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // Only the status code is forwarded; the exception is dropped.
                    callback.onFailure("order_merchant_delivery", statusCode);
                }
                OrderManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    SimpleResultResponse orderResponse = new SimpleResultResponse();
                    OrderManager.this.handleResponse("order_merchant_delivery", callback, response, orderResponse);
                }
                OrderManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 商家或者用户账户收款
     *
     * @param tradeBizNo
     * @param bizFlag
     * @param fromFlag
     * @param callback
     */
    public void collectOrder(String tradeBizNo, String bizFlag, String fromFlag, WeakReference<HttpCallback> callback) {
        final WeakReference<HttpCallback> callbackRef = callback;
        final HttpCallback startCallback = callbackRef.get();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_biz_no", tradeBizNo));
        params.add(new BasicNameValuePair("biz_flag", bizFlag));
        // bizFlag and fromFlag are sent as given, with no mapping like the one in createComment.
        params.add(new BasicNameValuePair("from_flag", fromFlag));


        if (startCallback != null) {
            startCallback.onStart("order_merchant_collect");
        }

        String url = "apiv1/seckill/collect";
        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("order_merchant_collect", statusCode);
                }
                OrderManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // A collect response is parsed as a TradePayResponse under the
                    // "order_merchant_collect" tag.
                    TradePayResponse orderResponse = new TradePayResponse();
                    OrderManager.this.handleResponse("order_merchant_collect", callback, response, orderResponse);
                }
                OrderManager.super.finishRequest(this);
            }
        });
    }
}
