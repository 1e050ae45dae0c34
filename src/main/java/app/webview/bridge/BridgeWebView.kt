/*
 * Wraps a supplied platform WebView: it configures its settings, installs PageWebViewClient and
 * FileChooserChromeClient with this object as their listener, and exposes a NativeBridge to page
 * scripts. Client callbacks come back here and are passed on to the host listener. On the way,
 * page keys stored by loadPage are attached and visited URLs are recorded in a three-slot history.
 * When a page finishes, the bundled style.css is injected into it. loadPage stores the key under
 * the URL before loading, so the later start and finish callbacks can find it.
 */
package app.webview.bridge

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import app.base.BaseActivity
import app.callbacks.WebChromeHandler
import app.callbacks.WebViewCallbacks
import app.jsbridge.NativeBridge
import app.security.NetworkType
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

/**
 * Thin [WebView] subclass that configures an underlying platform WebView and forwards
 * its callbacks through [WebChromeHandler]. The WebChromeClient / WebViewClient
 * instances are [FileChooserChromeClient] / [PageWebViewClient].
 */
class BridgeWebView(
    private val activity: BaseActivity,
    val webView: WebView,
    private val listener: WebChromeHandler,
    private val hostConfig: WebViewCallbacks

) : WebView(activity), WebChromeHandler {

    /**
     * Both clients take this object as their listener, so platform callbacks pass through the
     * overrides below before reaching listener. They are property initializers declared above
     * init, so they already exist when init installs them.
     */
    private val pageClient = PageWebViewClient(this)
    val chromeClient = FileChooserChromeClient(activity, this)

    /** Page keys passed to [loadPage], by URL, handed on to the page started/finished callbacks. */
    private val pendingPageKeys = HashMap<String?, Int>()

    /**
     * Holds at most three distinct URLs; onUpdateVisitedHistory fills it and drops the oldest once
     * it is full.
     */
    val history = UrlHistory(3)
    /**
     * Suppresses recording for a single history update only, because onUpdateVisitedHistory resets
     * it to false after every call, recorded or not.
     */
    var skipHistory: Boolean = false
    private val activityRef = WeakReference(activity)

    init {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.webViewClient = pageClient
        webView.webChromeClient = chromeClient
        webView.goBackOrForward(2)
        // The bridge is reachable from page scripts as EinsteinRosenBridge on pages loaded after
        // this call, since addJavascriptInterface takes effect on the next load.
        val bridge = NativeBridge(activity, hostConfig, this)
        webView.addJavascriptInterface(bridge, "EinsteinRosenBridge")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled is process-wide and so affects every WebView in the
            // app; it is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true as waivedWhenNotVisible lets the renderer drop below important priority
            // while the view is not visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }


        // JavaScript must be enabled for the bridge interface and for the style injection in
        // onPageFinished to run.
        webView.settings?.run {
            allowContentAccess = true
            allowFileAccess = true
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            setDisplayZoomControls(false)
            setAppCacheEnabled(true)
            domStorageEnabled = true
            builtInZoomControls = false
            setSupportZoom(false)
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            activityRef.get()?.let { setAppCachePath(it.cacheDir.path) }
        }
    }

    /**
     * Loads [url], remembering [pageKey] for its page callbacks. When offline,
     * `file:///android_asset/no-internet.html` is loaded instead of [url].
     */
    fun loadPage(url: String?, pageKey: Int) {
        // When the offline page loads instead, its callbacks carry the asset URL, so this entry is
        // not matched and the key passed by the client is used, which is 0 from PageWebViewClient.
        pendingPageKeys[url] = pageKey
        webView.stopLoading()
        // Any failure resolving the network type counts as UNKNOWN, so only a definite OFFLINE
        // result replaces url.
        val networkType = try {
            activity?.let { NetworkType.resolve(it) } ?: NetworkType.UNKNOWN
        } catch (e: Exception) {
            NetworkType.UNKNOWN
        }
        webView.loadUrl(
            if (networkType == NetworkType.OFFLINE) "file:///android_asset/no-internet.html" else url
        )
    }

    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?, pageKey: Int) {
        val key = pendingPageKeys[url] ?: pageKey
        listener.onPageStarted(webView, url, favicon, key)
    }

    override fun onJsPrompt(webView: WebView?, url: String?, message: String?, defaultValue: String?, jsPromptResult: JsPromptResult?) =
        listener.onJsPrompt(webView, url, message, defaultValue, jsPromptResult)

    override fun onJsConfirm(webView: WebView?, url: String?, message: String?, jsResult: JsResult?) =
        listener.onJsConfirm(webView, url, message, jsResult)

    override fun onPageFinished(webView: WebView?, url: String?, pageKey: Int) {
        val key = pendingPageKeys[url] ?: pageKey
        // The entry is removed once the page finishes, so a later load of the same URL not made
        // through loadPage gets the passed-in key.
        pendingPageKeys.remove(url)
        // The listener is told before the injection, so it is notified even when the asset cannot
        // be read.
        listener.onPageFinished(webView, url, key)
        try {
            // Inject the bundled style.css into the loaded page
            val input = context.assets.open("style.css").use {
                // available() only sizes the initial buffer; the loop reads 8192-byte chunks until
                // read returns -1, so the whole asset is copied whatever available reports.
                val size = maxOf(8192, it.available())
                val buffer = ByteArrayOutputStream(size)
                val chunk = ByteArray(8192)
                var count = it.read(chunk)
                while (count >= 0) {
                    buffer.write(chunk, 0, count)
                    count = it.read(chunk)
                }
                buffer.toByteArray()
            }
            // NO_WRAP keeps the Base64 text on one line and free of quotes, so it fits inside the
            // single-quoted JavaScript string; atob decodes it in the page and the result is
            // appended to head as a style element.
            val encoded = Base64.encodeToString(input, Base64.NO_WRAP)
            this.webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('$encoded');" +
                    "parent.appendChild(style)" +
                    "})()")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onUpdateVisitedHistory(webView: WebView?, url: String?, isReload: Boolean) {
        // Reloads and updates flagged by skipHistory are not recorded, and a URL already held in
        // any slot is not added again; a null url matches an unfilled slot.
        if (!isReload && !skipHistory) {
            var isVisited = false
            for (item in history.urls) {
                if (item == url) {
                    isVisited = true
                    break
                }
            }
            if (!isVisited) {
                val sizeCurrent = history.size
                // Taken when size has reached capacity. For example, with capacity 3 and urls [a,
                // b, c], copyOfRange(1, 3) gives [b, c] and copyOf(3) pads it to [b, c, null]. The
                // new URL d then fills the last slot, giving [b, c, d] with size still 3.
                if (sizeCurrent > (history.urls.size - 1)) { // full: drop the oldest entry and append
                    history.urls = history.urls.copyOfRange(1, history.urls.size).copyOf(history.urls.size)
                    history.urls[history.urls.size - 1] = url
                } else {
                    history.size = sizeCurrent + 1
                    history.urls[sizeCurrent] = url
                }
                // Clamps size into the range 0 to capacity.
                if (history.size < 0) history.size = 0
                if (history.size > history.urls.size) {
                    history.size = history.urls.size
                }
            }
        }
        skipHistory = false
        listener.onUpdateVisitedHistory(webView, url, isReload)
    }

    override fun shouldOverrideUrl(webView: WebView?, request: WebResourceRequest?) =
        listener.shouldOverrideUrl(webView, request)

    override fun onJsAlert(webView: WebView?, url: String?, message: String?, jsResult: JsResult?) =
        listener.onJsAlert(webView, url, message, jsResult)

    /** Fixed-size record of visited URLs. */
    class UrlHistory(capacity: Int) {
        // Count of filled slots; slots fill from index 0 in order, so the first size entries are
        // the recorded URLs, oldest first.
        var size: Int = 0
        var urls: Array<String?> = arrayOfNulls(capacity)
    }
}
