/*
 * Shows a fixed help web page under a title bar with a back button. initView empties the shared
 * container, adds the inflated title bar, then a full-size WebView that runs JavaScript and
 * prefers cached content.
 */
package com.zenravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpCenter extends Activity{
	/**
	 * Loaded once at startup; links followed inside the page stay in the same WebView because of
	 * the client below.
	 */
	private String url="http://www.shop.example/appHelp.html";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.public_layout);
        initView();
	}
	private void initView() {
		LinearLayout helpCenterLayout=(LinearLayout) findViewById(R.id.ll_public);
		// Clears any views from the shared layout so only the title bar and WebView remain.
		helpCenterLayout.removeAllViews();
		View topTitle=View.inflate(this, R.layout.top_title, null);
		((TextView)topTitle.findViewById(R.id.tv_title)).setText("开店须知");
		((ImageView)topTitle.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		helpCenterLayout.addView(topTitle);
		WebView mWebView=new WebView(this);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(params);
		// Uses a cached copy whenever one exists, even if stale, and goes to the network only
		// without one.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Loading the URL itself and returning true keeps link navigation inside this WebView
		// instead of handing it to another app.
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 //使用WebView加载显示url
			 view.loadUrl(url);
			 //返回true
			 return true;
			}
			});
		mWebView.loadUrl(url);
		helpCenterLayout.addView(mWebView);
	}
}
