/*
 * Wraps a WebView with a thin horizontal progress bar along the top. Callers can plug in their own
 * WebViewClient and WebChromeClient. Those setters store delegates instead of replacing the
 * internal clients: the internal clients handle the progress bar and background, then forward
 * selected callbacks to the delegates when one is set.
 */
package com.dorvania.yicamera.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;

/**
 * 加载网页 进度条
 */

public class LoadingWebView extends RelativeLayout {
	private WebView webView;
	private ProgressBar progressBar;
	private WebViewClient pageClient = null;
	private WebChromeClient chromeClient = null;

	public LoadingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView(context);
		// The bar is added after the WebView, so it draws on top, at the top-left of this
		// RelativeLayout. Its height of 7 is in raw pixels.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, 7);
		progressBar.setLayoutParams(layoutParams);
		progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_states));
		addView(progressBar);
		configureWebView();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initWebView(Context context) {
		webView = new WebView(context);
		webView.setBackgroundColor(0);
		// On releases older than API 17, this removes the JavaScript bridge object registered
		// under that name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(webView, layoutParams);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		// LOAD_NO_CACHE fetches every page from the network. Wide viewport together with overview
		// mode fits the page width to the view.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setWebChromeClient(new ProgressChromeClient());

		webView.setWebViewClient(new WebViewClient() {
			@SuppressLint("NewApi")
			@Override
			public void onPageFinished(WebView view, String url) {
				// The transparent background is reset after each page load.
				webView.setBackgroundColor(0);
				if (pageClient != null) {
					pageClient.onPageFinished(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (pageClient != null) {
					pageClient.onPageStarted(view, url, favicon);
				}
			}

			// SSL errors fall through to WebViewClient's default handling, which does not proceed
			// with the load.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			// With no delegate, the default decision applies. Otherwise the delegate decides
			// whether the load is intercepted.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (pageClient != null) {
					return pageClient.shouldOverrideUrlLoading(view, url);
				} else

					return super.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void goBack() {
		webView.goBack();
	}

	public String getTitle() {
		return webView.copyBackForwardList().getCurrentItem().getTitle();
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void pauseWebView() {
		webView.onPause();
	}

	public void resumeWebView() {
		webView.onResume();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// On every scroll of this layout, the bar's params are reset to full width and 7px high.
		LayoutParams lp = (LayoutParams) progressBar.getLayoutParams();
		lp.width = LayoutParams.FILL_PARENT;
		lp.height = 7;
		progressBar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void setWebChromeClient(WebChromeClient mChromeClient) {
		this.chromeClient = mChromeClient;
	}

	/**
	 * Stored as a delegate and consulted only for page started, page finished and URL overriding.
	 * The internal client stays installed on the WebView.
	 */
	public void setWebViewClient(WebViewClient mWebViewClient) {
		this.pageClient = mWebViewClient;
	}

	public class ProgressChromeClient extends WebChromeClient {

		public void onReceivedTitle(WebView view, String title) {
			if (chromeClient != null) {
				chromeClient.onReceivedTitle(view, title);
			} else {
				super.onReceivedTitle(view, title);
			}
		}

		/**
		 * Progress is never forwarded to the delegate. At 100 the bar is hidden, and any lower
		 * value shows it again, so a new load brings it back.
		 */
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				progressBar.setVisibility(GONE);
			} else {
				if (progressBar.getVisibility() == GONE)
					progressBar.setVisibility(VISIBLE);
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			if (chromeClient != null) {
				return chromeClient.onJsConfirm(view, url, message, result);
			} else
				return super.onJsConfirm(view, url, message, result);
		}
	}
}
