package io.draveza.service.main.data;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView handed to WebViewManager.addWebView, with the WebViewClient the app set on it (null if
 * none), which the manager wraps.
 */
public class WebViewRequest {

	private WebView webView;
	private WebViewClient webViewClient;

	public WebViewRequest(WebView webView, WebViewClient webViewClient) {
		this.webView = webView;
		this.webViewClient = webViewClient;
	}

	public WebView getWebView() {
		return webView;
	}

	public WebViewClient getWebViewClient() {
		return webViewClient;
	}
}
