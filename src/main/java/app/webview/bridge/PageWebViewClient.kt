/*
 * Forwards the WebView's history, page start and finish, and URL-override callbacks to the
 * listener, notifying it before the default WebViewClient handling runs.
 */
package app.webview.bridge

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.callbacks.WebChromeHandler

/**
 * WebViewClient that forwards history updates, page start/finish and URL loading
 * decisions to the host-supplied listener.
 */
class PageWebViewClient(private val listener: WebChromeHandler) : WebViewClient() {

    override fun doUpdateVisitedHistory(webView: WebView?, url: String?, isReload: Boolean) {
        listener.onUpdateVisitedHistory(webView, url, isReload)
        super.doUpdateVisitedHistory(webView, url, isReload)
    }

    override fun onPageFinished(webView: WebView?, url: String?) {
        // The page key is always 0 here; BridgeWebView substitutes the key stored by loadPage when
        // one exists for the URL.
        listener.onPageFinished(webView, url, 0)
        super.onPageFinished(webView, url)
    }

    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        listener.onPageStarted(webView, url, favicon, 0)
        super.onPageStarted(webView, url, favicon)
    }

    override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?) =
        listener.shouldOverrideUrl(webView, request)
}
