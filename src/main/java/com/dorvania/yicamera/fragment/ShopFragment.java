/*
 * Loads a store page chosen by region into a WebView and keeps navigation inside that view.
 * initWebView picks the start URL from RegionManager and sets up the WebView settings. It then
 * attaches a progress listener that drives the progress bar, and a client that sends SSL errors to
 * a confirm dialog and loads followed links back into the same view. Links using three app-only
 * schemes are swallowed instead of opened.
 */
package com.dorvania.yicamera.fragment;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;

public class ShopFragment extends BaseUiFragment {
    private WebView webView;
    private ProgressBar progressBar;
    private String shopUrl;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWebView(view);
    }

    private void initWebView(View view) {
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(com.syvolin.cloud.R.id.progressBar);
        // The first region that matches wins; any region not listed gets the default store.
        if (RegionManager.isThailand()) {
            shopUrl = "https://www.lazada.co.th/shop/sample-store/";
        } else if (RegionManager.isMalaysia()) {
            shopUrl = "http://bit.ly/SampleStoreMalaysia";
        } else if (RegionManager.isPhilippines()) {
            shopUrl = "https://bit.ly/SampleStoreLazada";
        } else {
            shopUrl = "https://www.aliexpress.com/store/1000000";
        }
        WebSettings settings = webView.getSettings();
        //启用JS
        settings.setJavaScriptEnabled(true);
        //设置适应屏幕
        settings.setUseWideViewPort(true);
        // A wide viewport lays the page out at its own declared width, and overview mode zooms it
        // out to fit the screen width.
        settings.setLoadWithOverviewMode(true);
        //缩放操作
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        //优先使用缓存:
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //支持文件读取
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //支持自动加载
        settings.setLoadsImagesAutomatically(true);
        //设置编码格式
        settings.setDefaultTextEncodingName("utf-8");

        // DOM storage is turned on for pages that keep data in localStorage or sessionStorage.
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden only at 100 and shown again by any later progress below that,
                // such as the next navigation.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                getHelper().showConfirmDialog(getString(R.string.yilife_web_security), getString(R.string.system_cancel), getString(R.string.system_continue), new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
                        if (handler != null) {
                            handler.cancel();
                        }
                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                        if (handler != null) {
                            handler.proceed();
                        }
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("lazada://") || url.startsWith("bit://") || url.startsWith("aliexpress://")) {
                    // app-specific schemes are not loaded; the current web page
                    // will not navigate!
                    return true;
                }
                // Every other URL, plain http and https included, loads in this same WebView;
                // returning true keeps the platform from handling it a second time.
                webView.loadUrl(url);
                return true;
            }
        });
        // The first load starts only after both clients are attached, so progress and link
        // handling apply to it.
        webView.loadUrl(shopUrl);
    }
}
