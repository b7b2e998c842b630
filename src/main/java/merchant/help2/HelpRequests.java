/*
 * Issues help-related HTTP calls through the inherited executeRequestWithParams, all with
 * READ_NETWORK_ONLY, and reports progress to an HttpCallback under a fixed type tag. A method
 * first calls onStart, then sends the request with an anonymous HttpUtil.HttpCallback. That
 * callback either reports onFailure with the code or parses the body into a response object via
 * handleResponse. The failure paths and most response paths then hand the callback itself to
 * finishRequest.
 */
package merchant.help2;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.data.Request.CachePolicy;
import merchant.help.CategoriesResponse;
import merchant.helpmodel.ActionResult;
import merchant.nearby.UserListParser;
import merchant.session.ApiResponse;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each call takes its listener through a WeakReference and reads it again in the callback, so a
 * listener collected meanwhile gets no result. The type tag passed to onStart is the same
 * one reported with the result.
 */
public class HelpRequests extends HttpDataManager {

	public HelpRequests(TaskController taskController) {
		super(taskController);
	}

	/**
	 * GET without parameters; the body is parsed into a CategoriesResponse.
	 */
	public void fetchHelpCategories(final WeakReference<HttpCallback> listenerRef) {
		final String type = "help_category";
		HttpCallback listener = listenerRef.get();
		if (listener != null) {
			listener.onStart(type);
		}
		executeRequestWithParams("apiv1/help/category", null, HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
			public void onFailure(int code, Exception e) {
				HttpCallback listener = listenerRef.get();
				if (listener != null) {
					listener.onFailure(type, code);
				}
				// HelpRequests.super is needed inside the anonymous class to reach the outer
				// class's inherited finishRequest, and the callback passes itself as the request
				// handle.
				HelpRequests.super.finishRequest(this);
			}

			public void onResponse(int code, String content) {
				HttpCallback listener = listenerRef.get();
				if (listener != null) {
					// The parser is created only while the listener is still reachable, so a
					// collected listener skips parsing.
					CategoriesResponse parser = new CategoriesResponse();
					handleResponse(type,listener, content, parser);
				}
				HelpRequests.super.finishRequest(this);
			}
		});
	}
	
	/**
	 * lon and lat are sent unchanged as POST form parameters.
	 */
	public void searchAroundUsers(String lon, String lat, final WeakReference<HttpCallback> listenerRef){
		final String type = "around_users";
		HttpCallback listener = listenerRef.get();
		if (listener != null) {
			listener.onStart(type);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lon",lon));
		params.add(new BasicNameValuePair("lat",lat));
		executeRequestWithParams("apiv1/help/searchrounduser", params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
			public void onFailure(int code, Exception e) {
				HttpCallback listener = listenerRef.get();
				if (listener != null) {
					listener.onFailure(type,code);
				}
				HelpRequests.super.finishRequest(this);
			}

			public void onResponse(int code, String content) {
				HttpCallback listener = listenerRef.get();
				if (listener != null) {
					UserListParser parser = new UserListParser();
					handleResponse(type,listener, content, parser);
				}
			}
		});
	}
	
	/**
	 * The endpoint is chosen by audioPath alone: a non-null audioPath selects the audio token URL,
	 * and otherwise the image token URL is used, even when imagePath is null.
	 */
	public void fetchQiniuToken(String audioPath, String imagePath, final WeakReference<HttpCallback> listenerRef){
		String url = "apiv1/image/uploadtoken";
		if(audioPath != null){
			url = "apiv1/audio/uploadtoken";
		}
		// Both endpoints report under this one tag, so the listener tells them apart by the paths
		// set on the ApiResponse.
		final String type = "qinniu_token";
		HttpCallback listener = listenerRef.get();
		if (listener != null) {
			listener.onStart(type);
		}
		// The paths are copied into final locals so the callback can stamp them onto the response
		// object.
		final String image = imagePath;
		final String audio = audioPath;
		executeRequestWithParams(url, null, HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
			public void onFailure(int code, Exception e) {
				HttpCallback listener = listenerRef.get();
				if (listener != null) {
					listener.onFailure(type, code);
				}
				HelpRequests.super.finishRequest(this);
			}

			public void onResponse(int code, String content) {
				HttpCallback listener = listenerRef.get();
				if (listener != null) {
					ApiResponse resp = new ApiResponse();
					// When both paths are given, only audioPath is set, matching the audio token endpoint.
					if(audio != null){
						resp.audioPath = audio;
						resp.imagePath = null;
					}else if( image != null){
						resp.imagePath = image;
					}
					handleResponse(type,listener, content, resp);
				}
				HelpRequests.super.finishRequest(this);
			}
		});
	
	}
	
	public void reportLocation(double lat, double lon, final WeakReference<HttpCallback> listenerRef) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The doubles are turned into text by string concatenation, so 31.2 becomes "31.2" and
		// 0.0001 becomes "1.0E-4".
		params.add(new BasicNameValuePair("account_lat", ""+lat));
		params.add(new BasicNameValuePair("account_lon", ""+lon));
		HttpCallback listener = listenerRef.get();
		if (listener != null) {
			listener.onStart("account_reportlocation");
		}
		executeRequestWithParams("apiv1/account/reportlocation", params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
			public void onFailure(int code, Exception e) {
				// These callbacks use the listener read once before sending rather than
				// listenerRef. That listener is therefore held strongly until the request
				// finishes.
				if (listener != null) {
					listener.onFailure("account_reportlocation", code);
				}
				HelpRequests.super.finishRequest(this);
			}

			public void onResponse(int code, String result) {
				if (listener != null) {
					ActionResult actionRes = new ActionResult();
					handleResponse("account_reportlocation", listener, result, actionRes);
				}
				HelpRequests.super.finishRequest(this);
			}
		});
	}
}
