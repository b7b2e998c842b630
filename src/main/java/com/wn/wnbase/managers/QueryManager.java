/*
 * Runs four entity queries against the HTTP base class. Each builds an "entity_id" parameter,
 * reports onStart on the caller's listener, and posts through executeRequestWithParams with a new
 * anonymous HttpUtil.HttpCallback. That callback parses the body into a query-specific response
 * type via handleResponse, or forwards failures to onFailure, and in both cases removes itself
 * from the request registry with finishRequest. The caller's listener is held through a
 * WeakReference, so a collected listener just gets no results, while cleanup still happens.
 */
package com.wn.wnbase.managers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;

import merchant.booking.BookingProductListResponse;
import merchant.data.Request.CachePolicy;
import merchant.latest.LatestMessagesResponse;
import merchant.response2.ProductListResponse;
import merchant.response4.CouponListResponse;
import merchant.task.TaskController;

public class QueryManager extends HttpDataManager {

	/**
	 * Tags passed back to listeners so one listener can tell the queries apart; queryLatest
	 * reports under seckillQueryTag.
	 */
	public static String seckillQueryTag = "query_seckill";
	public static String productQueryTag = "query_product";
	public static String bookServiceQueryTag = "query_book_service";
	public static String couponQueryTag = "query_coupon";
	
	public QueryManager(TaskController context) {
		super(context);
	}

	public boolean queryLatest(final int entityId, final WeakReference<HttpCallback> cb) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The id is sent as decimal text, e.g. 42 becomes "42".
		params.add(new BasicNameValuePair("entity_id", ""+entityId));
		final String tag = seckillQueryTag;

		HttpCallback listener = cb.get();
		if (listener != null) {
			// onStart is called on the caller's thread before the request is registered or sent.
			listener.onStart(tag);
			
		}

		// The anonymous callback is the registry key, so finishRequest(this) inside it removes
		// exactly this request.
		super.executeRequestWithParams("apiv1/entity/querylatest", params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
		
			@Override
			public void onResponse(int responseCode, String content) {
				// The weak reference is read again at reply time because the listener may have
				// been collected since the call.
				HttpCallback listener = cb.get();
				if (listener != null) {
					LatestMessagesResponse response = new LatestMessagesResponse();
					handleResponse(tag, listener, content, response);
				}

				// Runs whether or not the listener is still alive, so the registry entry is always
				// dropped on a reply.
				QueryManager.super.finishRequest(this);
			}
			@Override
			public void onFailure(int responseCode, Exception e) {
				// Failures go to onFailure, with the response code, and never to
				// onResult.
				HttpCallback listener = cb.get();
				if (listener != null)
					listener.onFailure(tag, responseCode);

				QueryManager.super.finishRequest(this);
			}
			

		});		
		// Returns true as soon as the request is handed off; the outcome arrives only through the
		// callback.
		return true;
	}
	

	public boolean queryProduct(final int entityId, final WeakReference<HttpCallback> cb) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", ""+entityId));
		final String tag = productQueryTag;

		HttpCallback listener = cb.get();
		if (listener != null) {
			listener.onStart(tag);
			
		}

		super.executeRequestWithParams("apiv1/product/queryproduct", params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
			@Override
			public void onResponse(int responseCode, String content) {
				HttpCallback listener = cb.get();
				if (listener != null) {
					// The product query parses into BookingProductListResponse.
					BookingProductListResponse response = new BookingProductListResponse();
					handleResponse(tag, listener, content, response);
				}

				QueryManager.super.finishRequest(this);
			}
			@Override
			public void onFailure(int responseCode, Exception e) {
				HttpCallback listener = cb.get();
				if (listener != null)
					listener.onFailure(tag, responseCode);

				QueryManager.super.finishRequest(this);
			}
		});		
		return true;
	}
	
	/**
	 * Same flow as the other queries, but returns nothing.
	 */
	public void queryCoupon(final int entityId, final WeakReference<HttpCallback> cb) {
		final String tag = couponQueryTag;

		HttpCallback listener = cb.get();
		if (listener != null) {
			listener.onStart(tag);
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", ""+entityId));

		super.executeRequestWithParams("apiv1/coupon/querycoupon", params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
			@Override
			public void onResponse(int responseCode, String content) {
				HttpCallback listener = cb.get();
				if (listener != null) {
					CouponListResponse response = new CouponListResponse();
					handleResponse(tag, listener, content, response);
				}

				QueryManager.super.finishRequest(this);
			}
			@Override
			public void onFailure(int responseCode, Exception e) {
				HttpCallback listener = cb.get();
				if (listener != null)
					listener.onFailure(tag, responseCode);

				QueryManager.super.finishRequest(this);
			}
		});		

	}
	
	

	public void queryBookService(final int entityId, final WeakReference<HttpCallback> cb) {
		final String tag = bookServiceQueryTag;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", ""+entityId));

		HttpCallback listener = cb.get();
		if (listener != null)
			listener.onStart(tag);

		// The only query using READ_NETWORK_ONLY; the other three use READ_CACHE_IF_NEEDED.
		super.executeRequestWithParams("apiv1/booking/queryproduct", params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
			@Override
			public void onResponse(int responseCode, String content) {
				HttpCallback listener = cb.get();
				if (listener != null) {
					// The booking query parses into ProductListResponse.
					ProductListResponse response = new ProductListResponse();
					handleResponse(tag, listener, content, response);
				}

				QueryManager.super.finishRequest(this);
			}
			@Override
			public void onFailure(int responseCode, Exception e) {
				HttpCallback listener = cb.get();
				if (listener != null)
					listener.onFailure(tag, responseCode);
				
				QueryManager.super.finishRequest(this);
			}
		});		
	}

}
