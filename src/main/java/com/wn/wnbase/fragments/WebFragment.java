/*
 * Hosts a WebView that loads a URL given in the arguments and can set the host activity's title.
 * onCreate reads the arguments, onCreateView inflates the layout and configures the WebView, and
 * onActivityCreated loads the page after both have run. Links open inside the same WebView, and
 * geolocation requests are answered through a confirmation dialog.
 */
package com.wn.wnbase.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wn.merchant.R;

public class WebFragment extends BaseFragment {
	public WebView webView;
	private String websiteUrl;

	public static WebFragment newInstance(Bundle args) {
		WebFragment fragment = new WebFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// wn.website_url supplies the page to load. wn.actionbar_title changes the title only when
		// that key is present.
		websiteUrl = getArguments().getString("wn.website_url");
		if (getArguments().containsKey("wn.actionbar_title")) {
			activity.setTitle(getArguments().getString("wn.actionbar_title"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_webview, container, false);
		initWebView(view);
		return view;
	}

	private void initWebView(View view) {
		webView = (WebView) view.findViewById(R.id.web_view);

		// JavaScript, geolocation, DOM storage, databases and the app cache are all enabled, and
		// script may open windows without a user gesture.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				// The dialog shows the requesting origin as its title. OK grants access, while
				// Cancel or dismissing the dialog denies it. The final false means the answer is
				// not retained, so the page is asked again on later requests.
				new AlertDialog.Builder(getActivity())
						.setTitle(origin)
						.setMessage("是否允许此网页获取您的位置?")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every navigation inside this
				// WebView instead of handing it to another app.
				webView.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The load waits until this point because websiteUrl is set in onCreate and webView is set
		// in onCreateView.
		webView.loadUrl(websiteUrl);
	}
}
