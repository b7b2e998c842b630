/*
 * Sends coupon requests (query one, page a list, close, create) and upload-token requests through
 * HttpDataManager, and reports each outcome to a weakly held HttpCallback. Each method builds its
 * form pairs, calls onStart and logs the relative url. It then calls executeRequestWithParams with
 * an anonymous HttpUtil.HttpCallback whose success branch picks the response class to parse into.
 * The query, close and create calls use READ_NETWORK_ONLY; the coupon list and the token request
 * use READ_CACHE_IF_NEEDED.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;

import merchant.data.Request.CachePolicy;
import merchant.model2.Coupon;
import merchant.response4.CouponIdResponse;
import merchant.response4.CouponListResponse;
import merchant.response4.CouponResponse;
import merchant.response4.CouponUpdateResponse;
import merchant.session.ApiResponse;
import merchant.task.TaskController;

/**
 * 优惠券管理类
 */
public class VouchersManager extends HttpDataManager {
    /**
     * Every request method here follows one pattern. A key string is announced through
     * onStart, then reused for onFailure on failure and handleResponse on success, so one
     * listener can tell several requests apart. The listener is held only weakly and looked up
     * again inside each callback. If it has been collected, the result is dropped, but
     * finishRequest(this) still runs.
     */
    public VouchersManager(TaskController taskController) {
        super(taskController);
    }

    /**
     *查询优惠卷
     */
    public void queryVouchers(String mVoucherId, double lon, double lat, final WeakReference<HttpCallback> listenerRef) {
        // mVoucherId is concatenated, so a null id is sent as the text "null". lon is posted under
        // lng and lat under lat in Double.toString form, for example 116.4 becomes "116.4".
        final HttpCallback listener = listenerRef.get();
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("coupon_id", "" + mVoucherId));
        args.add(new BasicNameValuePair("lng", "" + lon));
        args.add(new BasicNameValuePair("lat", "" + lat));


        if (listener != null) {
            listener.onStart("query_vouchers_id");
        }
        String url = "apiv1/coupon/query";
        // Only the relative url is logged, under the VouchersManager tag; the parameters are not.
        Log.d("VouchersManager", "url = " + url);
        executeRequestWithParams(url, args, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int errorCode, Exception exception) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onFailure("query_vouchers_id", errorCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int httpStatus, String json) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    CouponResponse response = new CouponResponse();
                    handleResponse("query_vouchers_id", listener, json, response);
                }
                finishRequest(this);
            }
        });

    }


    /**
     * Pages coupons for one entity: entityId goes out as entity_id, startId as max_id and count as
     * count, each as decimal text. Results are handled as a CouponListResponse under
     * query_vouchers, with READ_CACHE_IF_NEEDED rather than network-only.
     */
    public void queryCoupons(int entityId, int startId, int count, final WeakReference<HttpCallback> listenerRef){
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart("query_vouchers");
        }

        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("entity_id", "" + entityId));
        args.add(new BasicNameValuePair("max_id", "" + startId));
        args.add(new BasicNameValuePair("count", "" + count));

        String url = "apiv1/coupon/querycoupon";
        Log.d("VouchersManager", "url = " + url);
        executeRequestWithParams(url, args, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int errorCode, Exception exception) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onFailure("query_vouchers", errorCode);
                }
                finishRequest(this);
            }

            // The status reported on success is not read here.
            @Override
            public void onResponse(int responseCode, String response) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    CouponListResponse couponListResponse = new CouponListResponse();
                    handleResponse("query_vouchers", listener, response, couponListResponse);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * 停止优惠卷
     * @param VoucherID
     * @param listenerRef
     */
    public void stopVouchers(String VoucherID,final WeakReference<HttpCallback> listenerRef){
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        // VoucherID is passed as is, not through "" + concatenation as coupon_id is in
        // queryVouchers, so a null stays null in the pair.
        args.add(new BasicNameValuePair("coupon_id", VoucherID));

        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart("stop_vouchers");
        }

        String url = "apiv1/coupon/close";
        Log.d("VouchersManager", "url = " + url);
        executeRequestWithParams(url, args, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int errorCode, Exception exception) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onFailure("stop_vouchers", errorCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    // A successful close reply is handled as a CouponIdResponse.
                    CouponIdResponse couponIdResponse = new CouponIdResponse();
                    handleResponse("stop_vouchers", listener, response, couponIdResponse);
                }
                finishRequest(this);
            }
        });


    }


    /** 创建优惠券接口
     * @param coupon 代金券实体类
     * @param listenerRef
     */
    public void createVouchers(Coupon coupon, final WeakReference<HttpCallback> listenerRef){
        // Every pair is built before onStart, so an exception here, such as from a null coupon or
        // an empty image array, reaches the caller and the listener is never told.
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("coupon_name", coupon.getCoupon_name()));
        args.add(new BasicNameValuePair("coupon_desc", coupon.getCoupon_desc()));
        args.add(new BasicNameValuePair("coupon_cost_price", coupon.getCoupon_cost_price()));
        args.add(new BasicNameValuePair("coupon_present_price", coupon.getCoupon_present_price()));
        args.add(new BasicNameValuePair("coupon_amount", "" + coupon.getCoupon_amount()));
        args.add(new BasicNameValuePair("coupon_start_time", "" + coupon.getCoupon_start_time()));
        args.add(new BasicNameValuePair("coupon_end_time", "" + coupon.getCoupon_end_time()));
        args.add(new BasicNameValuePair("coupon_entity_id", coupon.getCoupon_entity_id()));
        // Only the first image is sent, and only its file name: "/sdcard/pics/a.jpg" becomes
        // "a.jpg", while a path with no "/" such as "a.jpg" is kept whole.
        String path = coupon.getCoupon_images()[0];
        String cc = path.contains("/") ? path.substring(path.lastIndexOf("/") + 1, path.length()) : path;
        // The name is wrapped as a one-element JSON array string, so "a.jpg" is posted as
        // ["a.jpg"].
        String coupon_img = "[\"" + cc + "\"]";
        args.add(new BasicNameValuePair("coupon_images", coupon_img));
        args.add(new BasicNameValuePair("coupon_personal_amount", "" + coupon.getCoupon_personal_amount()));
        // The server field coupon_note is filled from getCoupon_notice.
        args.add(new BasicNameValuePair("coupon_note", coupon.getCoupon_notice()));

        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart("create_vouchers");
        }

        String url = "apiv1/coupon/create";
        Log.d("VouchersManager", "url = " + url);
        executeRequestWithParams(url, args, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int errorCode, Exception exception) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onFailure("create_vouchers", errorCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String response) {
                HttpCallback listener = listenerRef.get();
                if (listener != null) {
                    // A successful create reply is handled as a CouponUpdateResponse.
                    CouponUpdateResponse couponIdResponse = new CouponUpdateResponse();
                    handleResponse("create_vouchers", listener, response, couponIdResponse);
                }
                finishRequest(this);
            }
        });
    }


    /**
     * Same GET to apiv1/image/uploadtoken as in AvatarManager, but under READ_CACHE_IF_NEEDED.
     * imagePath is not sent; it is set on the ApiResponse before handleResponse receives it.
     */
    public void getUploadToken(final String imagePath, final WeakReference<HttpCallback> listenerRef) {
        final HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart("qinniu_token");
        }
        String url = "apiv1/image/uploadtoken";
        Log.d("VouchersManager", "url = " + url);
        executeRequestWithParams(url, null, HttpMethod.GET,
                CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onResponse(int code, String json) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ApiResponse response = new ApiResponse();
                            response.imagePath = imagePath;
                            handleResponse("qinniu_token", listener, json, response);
                        }
                        finishRequest(this);
                    }

                    @Override
                    public void onFailure(int code, Exception e) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("qinniu_token", code);
                        }
                        finishRequest(this);
                    }
                });
    }




}
