/*
 * Renders a page in a WebView and turns it into a Bitmap handed to a caller-supplied callback. The
 * init block configures the view and registers a NativeBridge under EinsteinRosenBridge with this
 * controller as its callbacks. It also installs a client whose page-start hook opens a performance
 * trace and launches ProgressActivity. A later captureScreenshot call waits one second, draws the
 * view, hides the progress screen, delivers the bitmap to pendingCallback once and stops the
 * trace. The callback must be set before the capture fires, or the bitmap is dropped.
 */
package app.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.base.BaseActivity
import app.callbacks.WebViewCallbacks
import app.jsbridge.NativeBridge
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.internal.AppStateMonitor
import com.google.firebase.perf.internal.GaugeManager
import com.google.firebase.perf.internal.TransportManager
import com.google.firebase.perf.metrics.Trace
import com.google.firebase.perf.util.Clock
import com.prisalio.activities.ProgressActivity
import com.prisalio.dto.PrisalioPollMediaPopup

/**
 * Creates in memory image from [android.graphics.Bitmap] captured from a [WebView]
 */
class WebViewController(
    val webView: WebView,
    val context: Context
) : WebViewCallbacks {

    /**
     * Receives the Bitmap, or null when the view has no size; it is cleared after one delivery, so
     * each capture needs a fresh callback.
     */
    var pendingCallback: ValueCallback<Any>? = null

    /**
     * Set to true when a page starts and to false when a capture begins.
     */
    var pageLoadingState: Boolean = false

    /**
     * Replaced on every page start and stopped when a capture completes; the safe call skips it if
     * no page has started.
     */
    private var renderTrace: Trace? = null

    init {
        with(webView.settings) {
            allowContentAccess = true
            allowFileAccess = true
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            displayZoomControls = false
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
        }

        webView.webChromeClient = WebChromeClient()

        // The context must be a BaseActivity, or the cast throws during construction.
        webView.addJavascriptInterface(
            NativeBridge(
                context as BaseActivity,
                this,
                null
            ), "EinsteinRosenBridge"
        )
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // The performance instance has to exist before a trace is created
                if (FirebasePerformance.getInstance() == null) throw NullPointerException()
                renderTrace = Trace(
                    "_whatapp_image_rendering",
                    TransportManager.getInstance(),
                    Clock(),
                    AppStateMonitor.getInstance(),
                    GaugeManager.getInstance()
                )
                renderTrace?.start()
                // Assigned before the activity is started, so the callback is already set when it
                // launches.
                ProgressActivity.onReadyCallback = ShowPreparingProgress
                context.startActivity(Intent(context, ProgressActivity::class.java))
                pageLoadingState = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

            }
        }
    }

    /**
     * Captures a screenshot of the WebView and provides it to [ValueCallback]
     */
    override fun captureScreenshot(pollId: String?) {
        pageLoadingState = false
        // Handler() binds to the calling thread's Looper, so the block runs on that thread one
        // second later.
        Handler().postDelayed({
            // createBitmap rejects zero sizes, hence the check; ARGB_8888 takes 4 bytes a pixel,
            // so a 1080x1920 view needs about 8.3 MB.
            val bitmap: Bitmap? = if (webView.width != 0 && webView.height != 0) {
                Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
                    .also { webView.draw(Canvas(it)) }
            } else {
                null
            }
            (context as Activity).runOnUiThread(HideProgressAction)
            // Deliver the capture once, then clear the callback
            pendingCallback?.onReceiveValue(bitmap)
            pendingCallback = null

            renderTrace?.stop()
        }, 1000)
    }

    override fun onRetryConnection() {
    }

    override fun onLogout() {
    }

    override fun closeActivity() {
    }

    override fun onNavigate(url: String?) {
    }

    override fun onShowPollPopup(prisalioPollMediaPopup: PrisalioPollMediaPopup?) {
    }

    override fun onLaunchWebScreen(url: String?, callback: String?, showToolBar: Boolean, closeOnBackPressed: Boolean) {
    }
}
