package io.draveza.service.main.listener;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stands in front of the page's own WebViewClient: every call below goes on to that client (or to
 * the default behaviour when there is none), and the page events also reach the Callback.
 */
public class WebViewListenerWrapper extends WebViewClient {

	public interface Callback {
		void onPageVisible(WebView view);
		void onPageFinished(WebView view, String url);
	}

	private WebViewClient client;
	private Callback callback;

	public WebViewListenerWrapper(WebViewClient client, Callback callback) {
		this.client = client;
		this.callback = callback;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (client != null) return client.shouldOverrideUrlLoading(view, url);
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		if (client != null) return client.shouldOverrideUrlLoading(view, request);
		return super.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (client != null) client.onPageStarted(view, url, favicon);
		else super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (client != null) client.onPageFinished(view, url);
		else super.onPageFinished(view, url);
		callback.onPageFinished(view, url);
	}

	/**
	 * Called from API 23 on, when the new page is about to be drawn.
	 */
	@Override
	public void onPageCommitVisible(WebView view, String url) {
		if (client != null) client.onPageCommitVisible(view, url);
		else super.onPageCommitVisible(view, url);
		callback.onPageVisible(view);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (client != null) client.onLoadResource(view, url);
		else super.onLoadResource(view, url);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (client != null) client.onReceivedError(view, errorCode, description, failingUrl);
		else super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		if (client != null) client.onReceivedError(view, request, error);
		else super.onReceivedError(view, request, error);
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		if (client != null) client.onReceivedHttpError(view, request, errorResponse);
		else super.onReceivedHttpError(view, request, errorResponse);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		if (client != null) client.onReceivedSslError(view, handler, error);
		else super.onReceivedSslError(view, handler, error);
	}
}
