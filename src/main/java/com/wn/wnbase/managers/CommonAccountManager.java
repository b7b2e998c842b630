/*
 * Wraps a set of account, order, payment, delivery-address, notification and withdrawal endpoints
 * as asynchronous calls built on HttpDataManager. A caller passes its arguments and a weak
 * listener reference. If the listener is still reachable, the method reports onStart under a fixed
 * string key. It then builds either form pairs or a JSON text body and hands them, with a relative
 * path and a cache policy, to executeRequestWithParams or executeRequest. The reply arrives on an
 * HttpUtil.HttpCallback: onFailure forwards the status code, and onResponse (in all but
 * queryAccountImage) fills a new response object through handleResponse, under the same key.
 * Several methods share one key, so a listener running two of them at once cannot tell their
 * results apart by key alone.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;
import merchant.billing.AccountBillingResponse;
import merchant.billing.AccountTotalsResponse;
import merchant.billing.CashHistoryResponse;
import merchant.billing.CashRecord;
import merchant.comment.DeliveryAddrResponse;
import merchant.comment.OrderPayment;
import merchant.comment.TradeDetailResponse;
import merchant.comment.TradePayFlagResponse;
import merchant.comment.TradeRecordListResponse;
import merchant.data.Request;
import com.alibaba.fastjson.JSON;
import merchant.notify.NotificationResponse;
import merchant.prepay.PrepayResponse;
import merchant.session.AccountBalance;
import merchant.session.BankListResponse;
import merchant.task.TaskController;

/**
 * Every request method here follows one pattern. It announces a request key to the listener, sends
 * one request to a relative path, and in the callback passes the raw response to handleResponse
 * with a fresh object of the type that endpoint returns. The listener is held only through a
 * WeakReference: a cleared reference silences the callbacks but never cancels the request.
 */
public class CommonAccountManager extends HttpDataManager {

    /**
     * The task controller is handed straight to HttpDataManager. This class declares no fields of
     * its own, so all per-request state lives in the callbacks.
     */
    public CommonAccountManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * 查询余额
     */
    public boolean queryBalance(int entityId, final WeakReference<HttpCallback> lRef) {
        // The listener is looked up here and again inside each callback. If it has been cleared
        // before this call, the start notice is skipped but the request is still sent. The key
        // passed here must match the key used in onFailure and handleResponse below.
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_query_balance");
        }

        // The parameter list is built fresh on each call. entityId is an int here, so entityId +
        // "" is just its decimal text, for example 1024 becomes "1024".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", entityId + ""));

        // Only the path is logged, never the parameters, so balances and ids stay out of the log
        // line.
        String url = "apiv1/account/querymybalance";

        Log.d("CommonAccountManager", "url = " + url);

        // POST with form pairs under READ_CACHE_IF_NEEDED, the policy every method in this class
        // uses except queryAccountImage. The callback is an anonymous inner class, so until it
        // finishes it holds both CommonAccountManager.this and the captured lRef.
        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_query_balance", statusCode);
                }
                // finishRequest(this) runs on both the failure and the success path, and even when
                // the listener is gone, so every callback is handed to it exactly once. Keep that
                // symmetry when adding early returns or new branches to any callback in this
                // class.
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // A new, empty AccountBalance is made for each response. handleResponse fills
                    // it from the raw text and reports to the listener, so no result object is
                    // reused between calls.
                    AccountBalance ar = new AccountBalance();
                    CommonAccountManager.this.handleResponse("account_query_balance", listener, response, ar);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        // The method returns before the request completes and returns true on every path, so the
        // value says nothing about success. Outcomes reach the caller only through the listener
        // callbacks.
        return true;
    }

    /**
     * 获取银行列表
     */
    public boolean queryBankList(final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("query_bank_list");
        }
        String url = "apiv1/cash/bank";
        Log.d("CommonAccountManager", "url = " + url);
        // GET with null in place of a parameter list, because this endpoint takes no arguments.
        // queryDeliveryAddress and queryAccountImage make the same kind of call.
        executeRequestWithParams(url, null, HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("query_bank_list", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    BankListResponse bankList = new BankListResponse();
                    // The response is parsed into a BankListResponse under the same
                    // "query_bank_list" key that onStart and onFailure use.
                    CommonAccountManager.this.handleResponse("query_bank_list", listener, response, bankList);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 获取账户详情
     */
    public boolean queryAccountDetail(String entityId, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_detail");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // entityId is a String here, unlike queryBalance. With + "", a null entityId is sent as
        // the text "null" rather than being left out.
        params.add(new BasicNameValuePair("entity_id", entityId + ""));

        String url = "apiv1/account/querymyaccount";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_detail", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // This call posts the same entity_id as queryBalance, but to a different path,
                    // and its reply is read as AccountTotalsResponse rather than AccountBalance.
                    AccountTotalsResponse ar = new AccountTotalsResponse();
                    CommonAccountManager.this.handleResponse("account_detail", listener, response, ar);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 获取金币收支明细
     */
    public boolean queryCoinRecord(int maxId, String entityId, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_coin_record");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Paging pairs: max_id is sent as the decimal text of maxId, and count is fixed at "20",
        // so a caller cannot change the page size. For maxId 0 and entity "7" the form holds
        // max_id=0, entity_id=7, count=20.
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        params.add(new BasicNameValuePair("entity_id", entityId + ""));
        params.add(new BasicNameValuePair("count", "20"));

        String url = "apiv1/account/querymytradev2";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_coin_record", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // Coin and cash records both parse into AccountBillingResponse but keep
                    // separate keys, so a listener can still tell which list came back.
                    AccountBillingResponse ar = new AccountBillingResponse();
                    CommonAccountManager.this.handleResponse("account_coin_record", listener, response, ar);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 获取现金收支明细
     */
    public boolean queryCashRecord(int maxId, String entityId, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_cash_record");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        // entityId is added as given, without + "". A null value therefore reaches the pair as
        // null, not as the text "null" that queryCoinRecord would send.
        params.add(new BasicNameValuePair("entity_id", entityId));
        params.add(new BasicNameValuePair("count", "20"));

        // Same three pairs as queryCoinRecord; only this path and the reporting key differ.
        String url = "apiv1/account/querymytradeforcashv2";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_cash_record", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    AccountBillingResponse ar = new AccountBillingResponse();
                    CommonAccountManager.this.handleResponse("account_cash_record", listener, response, ar);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 获取订单列表
     */
    public boolean queryOrderRecord(int maxId, final int orderFlag, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            // queryEntityOrder reports under this same "account_order_record" key and parses into
            // the same type, so the two look identical to a listener.
            startListener.onStart("account_order_record");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        // orderFlag is sent as decimal text. The parameter is declared final because both
        // anonymous callbacks below read it.
        params.add(new BasicNameValuePair("order_flag", orderFlag + ""));
        params.add(new BasicNameValuePair("count", "20"));

        String url = "apiv1/account/querymyorder";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                // When orderFlag is 1, this branch and its twin in onResponse only write a log
                // line. They change nothing in the data passed to the listener.
                if (orderFlag == 1) {
                    Log.d("order", "debug failure");
                }
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_record", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                if (orderFlag == 1) {
                    Log.d("order", "debug");
                }
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // TradeRecordListResponse is also the type queryEntityOrder fills, so both
                    // order lists share one result shape.
                    TradeRecordListResponse ar = new TradeRecordListResponse();
                    CommonAccountManager.this.handleResponse("account_order_record", listener, response, ar);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 获取实体订单列表
     */
    public boolean queryEntityOrder(int maxId, int orderFlag, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_record");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        // Here orderFlag is read only while building the pairs, before the request is sent, so it
        // does not need to be final the way it is in queryOrderRecord.
        params.add(new BasicNameValuePair("order_flag", orderFlag + ""));
        params.add(new BasicNameValuePair("count", "20"));

        // Apart from this path, the request matches queryOrderRecord: same pairs, same key and
        // same response type, but without the orderFlag log lines.
        String url = "apiv1/account/queryentityorder";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_record", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    TradeRecordListResponse ar = new TradeRecordListResponse();
                    CommonAccountManager.this.handleResponse("account_order_record", listener, response, ar);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 查询订单详情
     */
    public boolean queryOrderDetail(String tradeNo, String bizFlag, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_detail");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // trade_no is always sent, and a null tradeNo becomes the text "null". biz_flag is added
        // only when non-null, so the form holds one or two pairs.
        params.add(new BasicNameValuePair("trade_no", tradeNo + ""));
        if (bizFlag != null) {
            params.add(new BasicNameValuePair("biz_flag", bizFlag));
        }

        String url = "apiv1/seckill/querytradedetail";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_detail", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // The detail reply is read into TradeDetailResponse under
                    // "account_order_detail".
                    TradeDetailResponse td = new TradeDetailResponse();
                    CommonAccountManager.this.handleResponse("account_order_detail", listener, response, td);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 付钱
     */
    public boolean payOrderNow(String tradeNo, final int paymentFlag, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            // payOrderNow, payHelpOrder and payOrdersWithGold all report under "account_order_pay_now" and
            // parse into OrderPayment, so their results look the same to a listener.
            startListener.onStart("account_order_pay_now");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // tradeNo is added without + "", unlike queryOrderDetail, so a null value stays null in
        // the pair. paymentFlag is sent as decimal text, for example 2 becomes "2".
        params.add(new BasicNameValuePair("trade_no", tradeNo));
        params.add(new BasicNameValuePair("payment_flag", paymentFlag + ""));

        // payHelpOrder differs from this method in its path and in sending no payment_flag pair.
        String url = "apiv1/seckill/payment";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_pay_now", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    OrderPayment op = new OrderPayment();
                    CommonAccountManager.this.handleResponse("account_order_pay_now", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * help 订单付款
     */
    public boolean payHelpOrder(String tradeNo, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_pay_now");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only trade_no is sent. The payment flag that payOrderNow takes has no counterpart on
        // this path.
        params.add(new BasicNameValuePair("trade_no", tradeNo));

        String url = "apiv1/help/payment";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_pay_now", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    OrderPayment op = new OrderPayment();
                    CommonAccountManager.this.handleResponse("account_order_pay_now", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 购物车批量付款
     */
    public boolean payOrdersWithGold(String[] tradeNos, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_pay_now");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"password\":").append("\"\",");
        // The JSON.toJSONString output is inserted without quoting, so it must already be valid JSON. For
        // tradeNos {"A1","B2"}, if it renders as ["A1","B2"], the body becomes
        // {"password":"","trade_nos":["A1","B2"]}.
        sb.append("\"trade_nos\":").append(JSON.toJSONString(tradeNos));
        sb.append("}");

        String url = "apiv1/cart/payment";

        Log.d("CommonAccountManager", "url = " + url);

        // executeRequest takes the prebuilt body string in place of form pairs and has no
        // HttpMethod argument. All four batch-style methods in this class go through it.
        executeRequest(url, sb.toString(), Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_pay_now", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // Although this one call may cover several orders, its reply is parsed into a
                    // single OrderPayment.
                    OrderPayment op = new OrderPayment();
                    CommonAccountManager.this.handleResponse("account_order_pay_now", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 微信支付
     */
    public void payOrderWechat(String tradeNo, final WeakReference<HttpCallback> lRef) {

        // This method and the other five wx, ali and union variants return nothing, unlike the
        // boolean methods above. Callers learn the outcome only from the listener.
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_wx_pay");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The single-order form sends just trade_no. The batch variant posts to the same path with
        // a JSON array body instead.
        params.add(new BasicNameValuePair("trade_no", tradeNo));

        String url = "apiv1/pay/wxpayforcash";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_wx_pay", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // PrepayResponse is the result type for all six wx, ali and union methods,
                    // single and batch alike.
                    PrepayResponse op = new PrepayResponse();
                    CommonAccountManager.this.handleResponse("account_order_wx_pay", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 微信批量支付
     */
    public void payWechatBatch(String[] tradeNos, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_wx_pay");
        }

        // The batch body is the bare JSON text of the array, with no wrapping object as in
        // payOrdersWithGold. The single-order variant posts to the same path but sends trade_no as a form
        // pair instead.
        String body = JSON.toJSONString(tradeNos);

        String url = "apiv1/pay/wxpayforcash";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequest(url, body + "", Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_wx_pay", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    PrepayResponse op = new PrepayResponse();
                    // The batch call reports under the same "account_order_wx_pay" key as
                    // payOrderWechat, so a listener handles both in one branch.
                    CommonAccountManager.this.handleResponse("account_order_wx_pay", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 支付宝支付
     */
    public void payOrderAlipay(String tradeNo, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_ali_pay");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_no", tradeNo));

        // The single and batch ali methods share this path and differ only in sending a form pair
        // or a JSON array.
        String url = "apiv1/pay/alipayforcash";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_ali_pay", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    PrepayResponse op = new PrepayResponse();
                    CommonAccountManager.this.handleResponse("account_order_ali_pay", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 支付宝批量支付
     */
    public void payAlipayBatch(String[] tradeNos, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_ali_pay");
        }

        // This body has the same bare-array shape as in payWechatBatch and differs from the
        // wrapped object that payOrdersWithGold sends.
        String body = JSON.toJSONString(tradeNos);

        String url = "apiv1/pay/alipayforcash";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequest(url, body + "", Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_ali_pay", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    PrepayResponse op = new PrepayResponse();
                    CommonAccountManager.this.handleResponse("account_order_ali_pay", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 银联支付
     */
    public void payOrderUnionPay(String tradeNo, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_union_pay");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_no", tradeNo));

        // The single and batch union methods share this path, just as the wx and ali pairs share
        // theirs.
        String url = "apiv1/pay/";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_union_pay", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    PrepayResponse op = new PrepayResponse();
                    CommonAccountManager.this.handleResponse("account_order_union_pay", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 银联批量支付
     */
    public void payUnionPayBatch(String[] tradeNos, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_order_union_pay");
        }

        // The array is serialised the same way as in the other batch payment methods.
        String body = JSON.toJSONString(tradeNos);

        String url = "apiv1/pay/";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequest(url, body + "", Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_order_union_pay", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    PrepayResponse op = new PrepayResponse();
                    CommonAccountManager.this.handleResponse("account_order_union_pay", listener, response, op);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
    }

    /**
     * 获取送货地址列表
     */
    public boolean queryDeliveryAddress(final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("query_delivery_address");
        }
        String url = "apiv1/seckill/querydeliveryaddr";

        Log.d("CommonAccountManager", "url = " + url);

        // GET with no parameters. The address list is read into DeliveryAddrResponse below.
        executeRequestWithParams(url, null, HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("query_delivery_address", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // The query, create, delete and update address calls all parse into
                    // DeliveryAddrResponse, each under its own key, so a listener can tell them
                    // apart.
                    DeliveryAddrResponse addr = new DeliveryAddrResponse();
                    CommonAccountManager.this.handleResponse("query_delivery_address", listener, response, addr);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 创建送货地址
     */
    public boolean createDeliveryAddress(String consignee, String contact, String fullAddr,
                                         String isDefault, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("create_delivery_address");
        }
        String url = "apiv1/seckill/createdeliveryaddr";

        Log.d("CommonAccountManager", "url = " + url);

        // All four address pairs are always sent. With + "", any null argument goes out as the
        // text "null". isDefault is a String and is passed through as given.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("delivery_consignee", consignee + ""));
        params.add(new BasicNameValuePair("delivery_contact", contact + ""));
        params.add(new BasicNameValuePair("delivery_full_addr", fullAddr + ""));
        params.add(new BasicNameValuePair("delivery_is_default", isDefault + ""));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("create_delivery_address", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    DeliveryAddrResponse addr = new DeliveryAddrResponse();
                    // After a create, the reply is read with the same type as the address list.
                    CommonAccountManager.this.handleResponse("create_delivery_address", listener, response, addr);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 删除送货地址
     */
    public boolean deleteDeliveryAddress(String addrId, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("delete_delivery_address");
        }
        String url = "apiv1/seckill/deletedeliveryaddr";

        Log.d("CommonAccountManager", "url = " + url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only the address id is sent. A null addrId becomes the text "null".
        params.add(new BasicNameValuePair("delivery_addr_id", addrId + ""));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("delete_delivery_address", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    DeliveryAddrResponse addr = new DeliveryAddrResponse();
                    CommonAccountManager.this.handleResponse("delete_delivery_address", listener, response, addr);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 更新送货地址
     */
    public boolean updateDeliveryAddress(String addrId, String consignee, String contact,
                                         String fullAddr, String isDefault, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("update_delivery_address");
        }
        String url = "apiv1/seckill/updatedeliveryaddr";

        Log.d("CommonAccountManager", "url = " + url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // addrId and isDefault are always sent. The other three fields are added only when
        // non-null, so a caller updates a subset by passing null for the rest: with only contact
        // non-null, the form has three pairs.
        params.add(new BasicNameValuePair("delivery_addr_id", addrId + ""));
        if (consignee != null) {
            params.add(new BasicNameValuePair("delivery_consignee", consignee + ""));
        }
        if (contact != null) {
            params.add(new BasicNameValuePair("delivery_contact", contact + ""));
        }
        if (fullAddr != null) {
            params.add(new BasicNameValuePair("delivery_full_addr", fullAddr + ""));
        }
        params.add(new BasicNameValuePair("delivery_is_default", isDefault + ""));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("update_delivery_address", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    DeliveryAddrResponse addr = new DeliveryAddrResponse();
                    CommonAccountManager.this.handleResponse("update_delivery_address", listener, response, addr);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 查询通知列表
     */
    public boolean queryNotifications(int maxId, final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("query_notifications");
        }
        String url = "apiv1/seckill/querynotification";

        Log.d("CommonAccountManager", "url = " + url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        // 20 + "" gives the same "20" text that the other paged queries write as a literal.
        params.add(new BasicNameValuePair("count", 20 + ""));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("query_notifications", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    NotificationResponse noti = new NotificationResponse();
                    // The notification page is read into NotificationResponse. max_id paging works
                    // as in the record queries above.
                    CommonAccountManager.this.handleResponse("query_notifications", listener, response, noti);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });

        return true;
    }

    /**
     * 收货
     */
    public boolean receiveMyGoods(String tradeBizNo, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("receive_my_goods");
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only trade_biz_no is sent. A null tradeBizNo becomes the text "null".
        params.add(new BasicNameValuePair("trade_biz_no", tradeBizNo + ""));

        String url = "apiv1/seckill/delivery";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("receive_my_goods", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // receiveMyGoods and receiveMyMoney both parse into TradePayFlagResponse,
                    // under separate keys.
                    TradePayFlagResponse json = new TradePayFlagResponse();
                    CommonAccountManager.this.handleResponse("receive_my_goods", listener, response, json);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 收钱，各种收钱，收款
     */
    public boolean receiveMyMoney(String notificationId, String tradeBizNo, String fromFlag,
                                  String bizFlag, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("receive_my_money");
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Four pairs are always sent, each through + "", so any null argument goes out as "null".
        // The notification id is sent under the field name "notifica_id".
        params.add(new BasicNameValuePair("trade_biz_no", tradeBizNo + ""));
        params.add(new BasicNameValuePair("from_flag", fromFlag + ""));
        params.add(new BasicNameValuePair("biz_flag", bizFlag + ""));
        params.add(new BasicNameValuePair("notifica_id", notificationId + ""));

        String url = "apiv1/seckill/collect";

        Log.d("CommonAccountManager", "url = " + url);

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("receive_my_money", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    TradePayFlagResponse json = new TradePayFlagResponse();
                    CommonAccountManager.this.handleResponse("receive_my_money", listener, response, json);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 提交提现数据
     */
    public boolean submitCash(CashRecord cashRecord, final WeakReference<HttpCallback> lRef) {

        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("submit_cash");
        }

        String url = "apiv1/cash/create";

        Log.d("CommonAccountManager", "url = " + url);

        // cashRecord must be non-null. Its getters are read here, after onStart has already been
        // reported. Eleven pairs are built: ten go through + "", while bank_code takes
        // getCard_bank_code() as returned.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", cashRecord.getEntity_id() + ""));
        params.add(new BasicNameValuePair("gold_amount", cashRecord.getGold_amount() + ""));
        params.add(new BasicNameValuePair("rmb_amount", cashRecord.getRmb_amount() + ""));
        params.add(new BasicNameValuePair("card_user", cashRecord.getCard_user() + ""));
        params.add(new BasicNameValuePair("card_city", cashRecord.getCard_city() + ""));
        params.add(new BasicNameValuePair("card_number", cashRecord.getCard_number() + ""));
        params.add(new BasicNameValuePair("cash_status", cashRecord.getCash_status() + ""));
        params.add(new BasicNameValuePair("check_password", cashRecord.getCheck_password() + ""));
        params.add(new BasicNameValuePair("card_bank", cashRecord.getCard_bank() + ""));
        params.add(new BasicNameValuePair("business_type", cashRecord.getBusiness_type() + ""));
        params.add(new BasicNameValuePair("bank_code", cashRecord.getCard_bank_code()));

        executeRequestWithParams(url, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("submit_cash", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // The withdrawal reply is read into CashHistoryResponse under "submit_cash".
                    CashHistoryResponse json = new CashHistoryResponse();
                    CommonAccountManager.this.handleResponse("submit_cash", listener, response, json);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
        return true;
    }

    /**
     * 获取账户头像
     */
    public void queryAccountImage(final WeakReference<HttpCallback> lRef) {
        HttpCallback startListener = lRef.get();
        if (startListener != null) {
            startListener.onStart("account_image");
        }

        // Unlike every other method here, this one logs no URL and requests READ_NETWORK_ONLY
        // instead of READ_CACHE_IF_NEEDED.
        String url = "apiv1/account/avatar";

        executeRequestWithParams(url, null, HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    listener.onFailure("account_image", statusCode);
                }
                CommonAccountManager.super.finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = lRef.get();
                if (listener != null) {
                    // handleResponse is skipped here. The listener gets the key, Boolean true,
                    // null and the raw response text unparsed, and true is passed for every
                    // response whatever its status code.
                    listener.onResult("account_image", Boolean.valueOf(true), null, response);
                }
                CommonAccountManager.super.finishRequest(this);
            }
        });
    }

}
