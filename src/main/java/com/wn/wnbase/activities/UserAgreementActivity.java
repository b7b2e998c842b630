/*
 * Shows the user agreement page in an embedded WebView and keeps any link the page follows inside
 * that same view.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wn.merchant.R;

public class UserAgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        WebView contract = (WebView) findViewById(R.id.wv);
        // Loading the URL here and returning true stops the WebView from handing link clicks to an
        // outside browser.
        contract.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        contract.loadUrl("http://www.merchant-site.example/xieyi");
    }
}
