package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.response3.ConfirmCouponResponse;
import merchant.response3.CouponCommentResponse;
import merchant.response3.MyCouponDetailResponse;
import merchant.response3.MyCouponListResponse;
import merchant.data.Request.CachePolicy;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the coupon (ticket) requests. Each one tags the listener, POSTs form pairs, returns the
 * same tag on failure or response, then releases its callback.
 */
public class TicketManager extends HttpDataManager {

    /**
     * Page size for queryMyTickets, sent as the count parameter.
     */
    public final int pageSize = 20;

    public TicketManager(TaskController controller) {
        super(controller);
    }

    /**
     * Lists the user's coupons one page at a time. coupon_flag and maxId are sent unchecked as
     * decimal strings, e.g. maxId 0 becomes "0".
     */
    public void queryMyTickets(
            int coupon_flag,
            int maxId,
            final WeakReference<HttpCallback> listener){

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        NameValuePair p0 = new BasicNameValuePair("max_id", maxId+"");
        parameters.add(p0);
        NameValuePair p1 = new BasicNameValuePair("count", pageSize+"");
        parameters.add(p1);
        NameValuePair p2 = new BasicNameValuePair("coupon_flag", coupon_flag+"");
        parameters.add(p2);

        // The listener is held weakly. If its owner is gone, no URL tag is set, but the request is
        // still sent.
        final HttpCallback httpCallback = listener.get();
        if ( httpCallback != null) {
            httpCallback.onStart("my_ticket_query");
        }

        String url = "apiv1/coupon/querymycoupon";
        // The log tag is "MyTicketManager", not the class name; filter logcat by that.
        Log.d("MyTicketManager", "url = " + url);

        executeRequestWithParams(url,
                parameters,
                HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int code, Exception error) {
                        // Read the reference again, because the owner may have been collected
                        // while the request was in flight.
                        final HttpCallback httpCallback = listener.get();
                        if ( httpCallback != null) {
                            httpCallback.onFailure("my_ticket_query", code);
                        }
                        // The callback is released on failure and on response alike, so each
                        // request frees it once.
                        TicketManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if ( httpCallback != null ) {
                            MyCouponListResponse resp = new MyCouponListResponse();
                            handleResponse("my_ticket_query", httpCallback, response, resp);
                        }
                        TicketManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Detail of one coupon, identified by both the trade number and the detail id. Both pairs are
     * always added.
     */
    public void queryTicketDetail(
            String couponTradeNo,
            String couponTradeDetailId,
            final WeakReference<HttpCallback> listener){

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        NameValuePair p0 = new BasicNameValuePair("coupon_trade_no", couponTradeNo);
        parameters.add(p0);
        NameValuePair p1 = new BasicNameValuePair("coupon_trade_detail_id", couponTradeDetailId);
        parameters.add(p1);
        final HttpCallback httpCallback = listener.get();
        if ( httpCallback != null) {
            httpCallback.onStart("my_ticket_query_id");
        }

        String url = "apiv1/coupon/querymycoupondetail";
        Log.d("MyTicketManager", "url = " + url);

        executeRequestWithParams(url,
                parameters,
                HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int code, Exception error) {
                        final HttpCallback httpCallback = listener.get();
                        if ( httpCallback != null) {
                            httpCallback.onFailure("my_ticket_query_id", code);
                        }
                        TicketManager.super.finishRequest(this);
                    }
                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if ( httpCallback != null ) {
                            MyCouponDetailResponse resp = new MyCouponDetailResponse();
                            handleResponse("my_ticket_query_id", httpCallback, response, resp);
                        }
                        TicketManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Scan step for a coupon business number. It shares ConfirmCouponResponse with
     * confirmTicketUse, but its tag ticket_scan_confirm is what tells the two apart.
     */
    public void scanTicket(
            String coupon_biz_no,
            final WeakReference<HttpCallback> listener) {

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        NameValuePair p0 = new BasicNameValuePair("coupon_biz_no", coupon_biz_no);
        parameters.add(p0);

        final HttpCallback httpCallback = listener.get();
        if ( httpCallback != null) {
            httpCallback.onStart("ticket_scan_confirm");
        }

        String url = "apiv1/coupon/scancoupon";
        Log.d("MyTicketManager", "url = " + url);

        executeRequestWithParams(url,
            parameters,
            HttpMethod.POST,
            CachePolicy.READ_CACHE_IF_NEEDED,
            new HttpUtil.HttpCallback() {
                @Override
                public void onFailure(int code, Exception error) {
                    final HttpCallback httpCallback = listener.get();
                    if ( httpCallback != null) {
                        httpCallback.onFailure("ticket_scan_confirm", code);
                    }
                    TicketManager.super.finishRequest(this);
                }
                @Override
                public void onResponse(int code, String response) {
                    HttpCallback httpCallback = listener.get();
                    if ( httpCallback != null ) {
                        ConfirmCouponResponse resp = new ConfirmCouponResponse();
                        handleResponse("ticket_scan_confirm", httpCallback, response, resp);
                    }
                    TicketManager.super.finishRequest(this);
                }
            });
    }

    /**
     * Takes the same parameter as scanTicket but uses a different endpoint and tag, so the two
     * calls are not interchangeable.
     */
    public void confirmTicketUse(
            String coupon_biz_no,
            final WeakReference<HttpCallback> listener) {

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        NameValuePair p0 = new BasicNameValuePair("coupon_biz_no", coupon_biz_no);
        parameters.add(p0);

        final HttpCallback httpCallback = listener.get();
        if ( httpCallback != null) {
            httpCallback.onStart("ticket_use_confirm");
        }

        String url = "apiv1/coupon/confirmcoupon";
        Log.d("MyTicketManager", "url = " + url);

        executeRequestWithParams(url,
                parameters,
                HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int code, Exception error) {
                        final HttpCallback httpCallback = listener.get();
                        if ( httpCallback != null) {
                            httpCallback.onFailure("ticket_use_confirm", code);
                        }
                        TicketManager.super.finishRequest(this);
                    }
                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if ( httpCallback != null ) {
                            ConfirmCouponResponse resp = new ConfirmCouponResponse();
                            handleResponse("ticket_use_confirm", httpCallback, response, resp);
                        }
                        TicketManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Posts a review for a trade. comment_star is sent as a string, and no range is enforced here.
     */
    public void createComment(
            String trade_no,
            String comment_star,
            String comment_content,
            final WeakReference<HttpCallback> listener){
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        NameValuePair p0 = new BasicNameValuePair("trade_no", trade_no);
        parameters.add(p0);
        NameValuePair p1 = new BasicNameValuePair("comment_star", comment_star);
        parameters.add(p1);
        NameValuePair p2 = new BasicNameValuePair("comment_content", comment_content);
        parameters.add(p2);
        final HttpCallback httpCallback = listener.get();
        if ( httpCallback != null) {
            httpCallback.onStart("create_comment");
        }

        String url = "apiv1/coupon/createcomment";
        Log.d("MyTicketManager", "url = " + url);

        executeRequestWithParams(url,
                parameters,
                HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int code, Exception error) {
                        final HttpCallback httpCallback = listener.get();
                        if ( httpCallback != null) {
                            httpCallback.onFailure("create_comment", code);
                        }
                        TicketManager.super.finishRequest(this);
                    }
                    @Override
                    public void onResponse(int code, String response) {
                        HttpCallback httpCallback = listener.get();
                        if ( httpCallback != null ) {
                            CouponCommentResponse resp = new CouponCommentResponse();
                            handleResponse("create_comment", httpCallback, response, resp);
                        }
                        TicketManager.super.finishRequest(this);
                    }
                });
    }
    
}
