package com.velrolor.zhilian.common.web;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * webview下的alert支持
 *
 */
public final class AlertChromeClient extends WebChromeClient {

    /**
     * 运行alert弹窗
     * @param view 目标web控件
     * @param url 网址
     * @param message 提示信息
     * @param result 回调信息
     * @return 总是返回true，表示已处理
     */
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The alert text is shown as a long toast rather than a dialog, and is confirmed at once.
        Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
        // Without confirm() the page's alert() call would never return.
        result.confirm();
        return true;
    }
}
