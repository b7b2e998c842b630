/*
 * Keeps a registry of in-flight HttpUtil requests keyed by their HttpUtil.HttpCallback, sends them
 * to a fixed service base URL, and turns JSON replies into ApiResponse objects for the
 * higher-level HttpCallback. A public executeRequest or executeRequestWithParams call registers a
 * new HttpUtil under its listener, then hands it to one of three low-level senders (get,
 * getWithParams, postJson) after toAbsoluteUrl. The listener must later call finishRequest to drop
 * its entry, and cancelAll cancels whatever is still registered. Subclasses call handleResponse
 * from their callbacks to parse the body and report the outcome.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.HttpUtil;

import merchant.cache.CacheStore;
import merchant.data.HttpDataService;
import merchant.data.Request.CachePolicy;
import merchant.json.JsonParser;
import merchant.json.JsonParser.ApiResponse;
import merchant.task.TaskController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class HttpDataManager {

	public static enum HttpMethod {
		POST, GET, DELETE
	}

	public interface HttpCallback {
		public void onResult(String tag, Boolean success, String message, Object response);
		public void onFailure(String tag, int code);
		public void onStart(String tag);
	}
	
	/**
	 * One entry per listener: a second request made with the same listener object replaces the
	 * first entry. Every access locks the map itself.
	 */
	private HashMap<HttpUtil.HttpCallback, HttpUtil> requests; 
	protected TaskController context;
	
	public HttpDataManager(TaskController context) {
		this.context = context;
		requests = new HashMap<HttpUtil.HttpCallback, HttpUtil>();
	}
	
	private static String toAbsoluteUrl(String relativeUrl) {
		return (!relativeUrl.startsWith("http://") && !relativeUrl.startsWith("https://")) ? "https://mobile.service.example/app/"+relativeUrl : relativeUrl;
	}
		
	/** Starts log-in and sign-up requests with no cookies left from an earlier session. */
	public static void prepareAuthRequest() {
		HttpDataService.setCookiePersistence(true);
	}

	public static void clearCache() {
		new CacheStore(WNBaseApplication.getInstance()).removeAll();
	}
	
	public  void executeRequestWithParams(final String url, final List<NameValuePair> paramList, HttpMethod method, CachePolicy cachePolicy, HttpUtil.HttpCallback listener) {
		
		final HttpUtil request = new HttpUtil(context);
		
		// An empty list is turned into null, so downstream code sees the same value for "no
		// params" whether the caller passed null or an empty list.
		List<NameValuePair> params = (paramList != null && paramList.size() == 0) ? null : paramList;
			
		// The request is registered before it starts, so cancelAll can reach it and finishRequest can
		// remove it when it completes.
		synchronized (requests) {
			requests.put(listener, request);
		}
		
		// POST sends the params through getWithParams; GET goes through get and does not send the
		// params.
		if (method == HttpMethod.POST) {
			executeRequestWithParams(request, url, params, cachePolicy, listener);
		}
		else
		if (method == HttpMethod.GET) {
			executeRequest(request, url, cachePolicy, listener);
		}
	}

	
	/**
	 * Sends the params string as a JSON body through postJson, registering the request the same
	 * way as the list form.
	 */
	public  void executeRequest(final String url, final String params, CachePolicy cachePolicy, HttpUtil.HttpCallback listener) {
		
		final HttpUtil request = new HttpUtil(context);
			
		synchronized (requests) {
			requests.put(listener, request);
		}
		executeRequestWithBody(request, url, params, cachePolicy, listener);
	}

	public  void executeRequest(HttpUtil requester,
			final String url,
			CachePolicy cache_policy, HttpUtil.HttpCallback listener) {
		requester.get(toAbsoluteUrl(url), cache_policy, listener);
	}
	
	public  void executeRequestWithParams(HttpUtil requester,
			final String url,
			final List<NameValuePair> params,
			CachePolicy cache_policy, HttpUtil.HttpCallback listener) {
		requester.getWithParams(toAbsoluteUrl(url), params, cache_policy, listener);
	}

	public  void executeRequestWithBody(HttpUtil requester,
			final String url,
			final String body,
			CachePolicy cache_policy, HttpUtil.HttpCallback listener) {
		requester.postJson(toAbsoluteUrl(url), body, cache_policy, listener);
	}

	
	/**
	 * Removing a listener that was never registered, or was already removed, does nothing.
	 */
	public void finishRequest(HttpUtil.HttpCallback listener) {
		synchronized (requests) {
			if (requests.containsKey(listener))
				requests.remove(listener);
		}
	}

	/**
	 * Does nothing when context is null.
	 */
	public void cancelAll() {
		if (context != null) {
			@SuppressWarnings("unchecked")
			HashMap<HttpUtil.HttpCallback, HttpUtil> requests_clone;
			synchronized (requests) {
				// The map is copied under the lock and the cancel calls run on the copy outside
				// it, so cancel() never runs while the lock is held; the original is cleared
				// afterwards.
				requests_clone = (HashMap<HttpUtil.HttpCallback, HttpUtil>) requests.clone();
			}
			for (Map.Entry<HttpUtil.HttpCallback, HttpUtil> entry : requests_clone.entrySet())
				entry.getValue().cancel();
			synchronized (requests) {
				requests.clear();
			}
		}
	}
	

	/**
	 * With a null listener nothing is parsed or reported.
	 */
	protected <T extends ApiResponse> void handleResponse(String tag, HttpCallback listener, String content, T response) {
		if (listener != null) {
			try {
				// Fills the given response object from content in place; any exception is reported
				// as onResult(tag, false, exception message, null) and stops here.
				JsonParser.parse(content, response);
			} catch (Exception e) {
				if (content != null) {
					Log.d("HttpDataManager", content);
				}

				listener.onResult(tag, false, e.getMessage(), null);
				e.printStackTrace();
				return;
			}

			// A successful parse gives onResult(true, null, response); an unsuccessful one passes
			// the response's own error message with the response.
			if (response.isSuccess()) {
				listener.onResult(tag, true, null, response);
			} else if (response != null) {
				listener.onResult(tag, false, response.getErrorMsg(), response);
			} else {
				listener.onResult(tag, false, null, response);
			}
		}
	}}
