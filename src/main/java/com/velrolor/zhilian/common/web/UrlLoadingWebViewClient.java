package com.velrolor.zhilian.common.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 强制用webview来加载url
 */
public final class UrlLoadingWebViewClient extends WebViewClient {


    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every link opens inside this same view, never in an external browser.
        view.loadUrl(url);
        // Handled here, so the view does not load the same link a second time.
        return true;
    }

}
