/*
 * Runs HTTP requests through HttpDataService on AsyncTask's thread pool and delivers the outcome
 * to an HttpCallback on the main thread. get and getWithParams go through startWithParams, and
 * postJson goes through startPostJson, which adds JSON headers. Both store the Request and
 * callback in fields, then create a RequestTask that copies them. The background step returns the
 * service result or the thrown exception, and onPostExecute maps these to onResponse(200, ...) or
 * onFailure(500, ...), codes fixed here rather than read from the reply.
 */
package com.wn.wnbase.util;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import merchant.data.HttpDataService;
import merchant.data.Request;
import merchant.data.Request.CachePolicy;
import merchant.task.TaskController;

/**
 * Each start overwrites request, callback and task. Each task keeps the request and callback
 * it was started with, even if another call starts before it finishes.
 */
public class HttpUtil {

	private TaskController client;
	private RequestTask task;
	private Request request;
	
	private HttpCallback callback;
	
	public HttpUtil(TaskController aClient) {
		this.client = aClient;
	}
	
	public void get(String url, CachePolicy cachePolicy, HttpCallback callback) {
		startWithParams(url, null, callback, cachePolicy);
	}
	
	public void getWithParams(String url, List<NameValuePair> params, CachePolicy cachePolicy, HttpCallback callback) {
		startWithParams(url, params, callback, cachePolicy);
	}

	public void postJson(String url, String json, CachePolicy cachePolicy, HttpCallback callback) {
		startPostJson(url, json, callback, cachePolicy);
	}
	
	private void startWithParams(String url, List<NameValuePair> params, HttpCallback callback, CachePolicy cachePolicy) {
		if (params == null) {
			// A null params list is only logged; the request is still built and sent.
			Log.d("HttpUtil", "params is null: " + url +params);
		}
		request = Request.fromUrlWithParamsAndPolicy(url, params, cachePolicy);
		
		this.callback = callback;
		
		task = new RequestTask();
		// request and callback must be assigned before the task is constructed, since its field
		// initializers copy them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void startPostJson(String url, String json, HttpCallback callback, CachePolicy cachePolicy) {
		
		Log.d("HttpUtil", "send request: " + url);
		request = Request.fromPost(url, json);
		// fromPost takes no policy, so the policy is set on the request afterwards.
		request.cachePolicy = cachePolicy;
		
		this.callback = callback;
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-type", "application/json;charset=UTF-8");
		request.setHeaders(headers);
		
		task = new RequestTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Cancels only the most recently started task; a cancelled AsyncTask calls onCancelled instead
	 * of onPostExecute, so its callback hears nothing.
	 */
	public void cancel() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
	
	private class RequestTask extends AsyncTask<Void, Void, Object> {
		private final Request taskRequest = request;
		private final HttpCallback taskCallback = callback;

		@Override
		protected Object doInBackground(Void... params) {
			return sendRequest(params);
		}
		
		protected Object sendRequest(Void... params) {
			Object ret = null;
			try {				
				ret = HttpDataService.execute(taskRequest);
			} catch (Exception ex) {
				// The exception is returned rather than thrown so onPostExecute can report it on
				// the main thread.
				ret = ex;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Clears the handle only if no newer task replaced it, so an earlier request finishing
			// late cannot drop the reference cancel needs.
			if (task == this) {
				task = null;
			}
			if (result instanceof Exception) {
				if (taskCallback != null) {
					taskCallback.onFailure(500, (Exception)result);
				}
				return;
			}
			if (taskCallback != null) {
				// Any non-exception result is cast to String for the callback.
				taskCallback.onResponse(200, (String)result);
			}
		}
	}
	
	public static interface HttpCallback {
		public void onResponse(int statusCode, String result);
		
		public void onFailure(int statusCode, Exception error);
	}
}
