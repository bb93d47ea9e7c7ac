/*
 * Web page screen that hides the loading indicator when the page finishes and titles the bar from
 * an intent extra or, without one, from the page's own title.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syvolin.base.h5.H5Activity;
import com.syvolin.log.AntsLog;

public class EchoShowActivity extends H5Activity {

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, title stays null, so onReceivedTitle falls back to the page title.
		if (getIntent().hasExtra("INTENT_KEY_WEBLOAD_TITLE")) {
			title = getIntent().getStringExtra("INTENT_KEY_WEBLOAD_TITLE");
		}

		// Any chrome client set earlier on this WebView is replaced by this one.
		getWebView().setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress 100 means the page has fully loaded. Only then is the loading indicator
				// dismissed and the URL and title logged.
				if (newProgress == 100) {
					dismissLoading(1);
					AntsLog.E("progress changed url = " + getWebView().getUrl() + " title = " + getWebView().getTitle());
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title_) {
				super.onReceivedTitle(view, title_);
				// Prefer the title passed in the intent, otherwise use the page title
				if (!TextUtils.isEmpty(title)) {
					setTitle(title);
				} else {
					setTitle(getWebView().getTitle());
				}
			}
		});
	}
}
