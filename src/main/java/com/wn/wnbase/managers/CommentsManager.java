/*
 * Issues comment-list requests for coupons and products through the HttpDataManager base, each as
 * a POST with the READ_CACHE_IF_NEEDED cache policy. Every public method builds name/value
 * parameters, tells the caller's listener onStart with a tag, then runs the request with an
 * anonymous HttpUtil callback. That callback re-reads the weak listener and either forwards the
 * failure code or hands the body and a fresh response object to handleResponse; it calls
 * finishRequest in both cases. The four tags ticket_comment_me, ticket_comment_other, comment_me
 * and comment_other let one listener tell the calls apart.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.util.HttpUtil;
import merchant.data.Request;
import merchant.response3.CouponCommentsResponse;
import merchant.session.CommentListResponse;
import merchant.task.TaskController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentsManager extends HttpDataManager {
    /**
     * Page size for comment lists, sent as the "count" parameter.
     */
    public final int pageSize = 20;

    /**
     * The TaskController is passed straight to the base class; this class keeps no other state
     * besides pageSize.
     */
    public CommentsManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * Fetches the current user's own comments on one coupon; only coupon_id is sent, with no
     * paging parameters.
     */
    public void loadMyTicketComments(String ticketId, final WeakReference<HttpDataManager.HttpCallback> callback) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("coupon_id", ticketId));
        String url = "apiv1/coupon/queryyourcomments";
        // The listener is read from the weak reference once for onStart; if it has already been
        // collected, the request still runs but no start is reported.
        HttpDataManager.HttpCallback listener = callback.get();
        if (listener != null) {
            listener.onStart("ticket_comment_me");
        }
        Log.d("CommentsManager", "url = " + url);
        executeRequestWithParams(url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onFailure(int responseCode, Exception err) {
                // Re-reads the weak reference because the listener may be gone by the time the
                // network answers; in that case the failure code is dropped.
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    listener.onFailure("ticket_comment_me", responseCode);
                }
                // Runs even when no listener exists, so the base class is told this callback has
                // finished in either case.
                CommentsManager.super.finishRequest(this);
            }

            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onResponse(int responseCode, String body) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    // A new CouponCommentsResponse is built per reply and filled through
                    // handleResponse under the same tag used for onStart.
                    CouponCommentsResponse response = new CouponCommentsResponse();
                    CommentsManager.this.handleResponse("ticket_comment_me", listener, body, response);
                }
                CommentsManager.super.finishRequest(this);
            }
        });
    }

    /**
     * Loads one page of other users' comments for a coupon entity; offset is sent as max_id and
     * pageSize as count, so offset 0 produces max_id=0 and count=20.
     */
    public void loadTicketComments(String couponId, String couponEntityId, int offset, final WeakReference<HttpDataManager.HttpCallback> callback) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("coupon_id", couponId));
        params.add(new BasicNameValuePair("coupon_entity_id", couponEntityId));
        params.add(new BasicNameValuePair("max_id", "" + offset));
        params.add(new BasicNameValuePair("count", pageSize + ""));
        String url = "apiv1/coupon/querycomments";
        HttpDataManager.HttpCallback listener = callback.get();
        if (listener != null) {
            listener.onStart("ticket_comment_other");
        }
        Log.d("CommentsManager", "url = " + url);
        executeRequestWithParams(url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onFailure(int responseCode, Exception err) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    listener.onFailure("ticket_comment_other", responseCode);
                }
                CommentsManager.super.finishRequest(this);
            }

            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onResponse(int responseCode, String body) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    CouponCommentsResponse response = new CouponCommentsResponse();
                    CommentsManager.this.handleResponse("ticket_comment_other", listener, body, response);
                }
                CommentsManager.super.finishRequest(this);
            }
        });
    }

    /**
     * Chooses the endpoint from productType: 0 maps to product, 1 to booking, and 3 and 4 both to
     * spotproduct; any other value leaves url null.
     */
    public void loadMyProductComments(int productType, String productId, final WeakReference<HttpDataManager.HttpCallback> callback) {
        HttpDataManager.HttpCallback listener = callback.get();
        String url = null;
        switch (productType) {
            case 0:
                url = "apiv1/product/queryyourcomments";
                break;
            case 1:
                url = "apiv1/booking/queryyourcomments";
                break;
            case 3:
                url = "apiv1/spotproduct/queryyourcomments";
                break;
            case 4:
                url = "apiv1/spotproduct/queryyourcomments";
                break;
        }
        // For an unmapped type, e.g. productType 2, the listener gets onResult with success false
        // and a fixed message, no onStart is sent and no request is made.
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onResult("comment_me", false, "错误的评价类型", null);
            }
            return;
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("product_id", productId));
        if (listener != null) {
            listener.onStart("comment_me");
        }
        Log.d("CommentsManager", "url = " + url);
        executeRequestWithParams(url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onFailure(int responseCode, Exception err) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    listener.onFailure("comment_me", responseCode);
                }
                CommentsManager.super.finishRequest(this);
            }

            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onResponse(int responseCode, String body) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    // Product replies are read as CommentListResponse, unlike the coupon methods,
                    // which use CouponCommentsResponse.
                    CommentListResponse response = new CommentListResponse();
                    CommentsManager.this.handleResponse("comment_me", listener, body, response);
                }
                CommentsManager.super.finishRequest(this);
            }
        });
    }

    /**
     * Uses the same type-to-endpoint mapping as loadMyProductComments but with the querycomments
     * paths, and adds paging parameters.
     */
    public void loadProductComments(int productType, String productId, int productEntityId, int offset, final WeakReference<HttpDataManager.HttpCallback> callback) {
        HttpDataManager.HttpCallback listener = callback.get();
        String url = null;
        switch (productType) {
            case 0:
                url = "apiv1/product/querycomments";
                break;
            case 1:
                url = "apiv1/booking/querycomments";
                break;
            case 3:
                url = "apiv1/spotproduct/querycomments";
                break;
            case 4:
                url = "apiv1/spotproduct/querycomments";
                break;
        }
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onResult("comment_other", false, "错误的评价类型", null);
            }
            return;
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("product_id", productId));
        // The int entity id, offset and pageSize are sent as text through string concatenation,
        // e.g. productEntityId 57 becomes "57".
        params.add(new BasicNameValuePair("product_entity_id", "" + productEntityId));
        params.add(new BasicNameValuePair("max_id", "" + offset));
        params.add(new BasicNameValuePair("count", pageSize + ""));
        if (listener != null) {
            listener.onStart("comment_other");
        }
        Log.d("CommentsManager", "url = " + url);
        executeRequestWithParams(url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onFailure(int responseCode, Exception err) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    listener.onFailure("comment_other", responseCode);
                }
                CommentsManager.super.finishRequest(this);
            }

            @Override // com.wn.wnbase.util.HttpUtil.HttpCallback
            public void onResponse(int responseCode, String body) {
                HttpDataManager.HttpCallback listener = callback.get();
                if (listener != null) {
                    CommentListResponse response = new CommentListResponse();
                    CommentsManager.this.handleResponse("comment_other", listener, body, response);
                }
                CommentsManager.super.finishRequest(this);
            }
        });
    }
}
