/*
 * Shows one popup, read from the "data" intent extra as a PrisalioPollMediaPopup, in a WebView.
 * Type 1 loads a web page and adds a tinted back button, type 2 loads HTML with a base URL, type 3
 * loads raw HTML, and any other type closes the screen. While the page loads, ProgressActivity is
 * shown through its static instance and callback. onPageStarted schedules a hide after three
 * seconds, and onPageFinished closes it directly and then injects a bundled stylesheet. Link taps
 * are checked against the market whitelist and the URL blacklist, and resize requests animate the
 * container's height.
 */
package com.prisalio.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.view.View
import android.view.Window
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prisalio.R
import com.prisalio.dto.PrisalioPollMediaPopup
import com.squareup.picasso.Picasso

import app.base.BaseActivity
import app.animation.ExpandAnimation
import app.security.AppPreferences
import app.jsbridge.JsBridge
import app.callbacks.ResizeCallbacks
import app.callbacks.WebChromeHandler
import app.webview.bridge.PageWebViewClient

class ModalPopupActivity : BaseActivity(), View.OnClickListener, WebChromeHandler, ResizeCallbacks {
    /**
     * All lateinit views are bound in onCreate, so touching them before then throws.
     */
    lateinit var container: WebView
    lateinit var backCta: ImageButton
    lateinit var question: TextView
    lateinit var backArrow: ImageView
    lateinit var title: TextView
    /**
     * Stays null if the intent has no extras, and onCreate then takes the unsupported-format
     * branch and finishes.
     */
    var popup: PrisalioPollMediaPopup? = null
    lateinit var wrapper: RelativeLayout
    lateinit var canvas: ConstraintLayout

    /**
     * WebResourceRequest exists only from API 21, hence the annotation.
     */
    @RequiresApi(21)
    override fun shouldOverrideUrl(view: WebView?, request: WebResourceRequest?): Boolean {
        // Starts as true, so market links and unsupported schemes are never loaded by the WebView
        // itself; only the http(s) branch can hand loading back.
        var overriding = true
        when {
            request?.url.toString().startsWith("market:") -> {
                val uri = Uri.parse(request?.url.toString())
                // An external store intent is fired only when the link's id query parameter is in
                // the whitelist; otherwise the tap is silently swallowed.
                if (AppPreferences.whitelistedMarketPackages.contains(uri.getQueryParameter("id")) == true) {
                    try {
                        val i = Intent()
                        i.action = Intent.ACTION_VIEW
                        i.data = uri
                        startActivity(i)
                    } catch (exception: ActivityNotFoundException) {
                    }

                }
            }
            // Each blacklist entry has the form host:path1;path2. For example, the entry
            // shop:/cart;/pay blocks a URL whose host contains shop and whose path starts with
            // /cart/1.
            request?.url.toString().startsWith("https:") || request?.url.toString().startsWith("http:") -> {
                val uri = Uri.parse(request?.url.toString())
                var isBlacklisted = false
                AppPreferences.blacklistedUrls.forEach { content ->
                    val parsedUrl = content.split(":")
                    val host = parsedUrl[0]
                    // An entry without exactly one colon gets null paths and so never blocks
                    // anything.
                    val path = if (parsedUrl.size == 2)  parsedUrl[1].split(";") else null
                    if (uri.host.toString().contains(host) && path != null) {
                        path.forEach { p ->
                            if (uri.path.toString().startsWith(p) == true) {
                                isBlacklisted = true
                                return@forEach
                            }
                        }
                    }
                    // Once set, isBlacklisted stays true, so later entries cannot clear a match.
                    if (isBlacklisted) return@forEach
                }
                // Returning true on a blacklist match stops the load; any other http(s) URL
                // returns false and loads inside the popup.
                overriding = isBlacklisted
            }
            else -> {
                Toast.makeText(this, "URL Scheme not supported", Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().log("Unsupported URL Scheme ${request?.url}")
            }
        }
        return overriding
    }

    /**
     * Every view registered in onCreate, including the background canvas, closes the popup.
     */
    override fun onClick(v: View) {
        this.finish()
    }

    override fun finish() {
        super.finish()
        // Fade_out is passed as both the enter and exit animation, so leaving the popup only
        // fades.
        overridePendingTransition(R.anim.fade_out, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        popup = intent.extras?.let { it.get("data") as PrisalioPollMediaPopup }

        // Type 1 uses the full-bleed layout; every other type, including unsupported ones, uses
        // the standard layout.
        setContentView( if (popup?.type == 1)
            R.layout.activity_modal_bleeding_popup
        else
            R.layout.activity_modal_popup
        )

        container = findViewById(R.id.webviewControl)
        wrapper = findViewById(R.id.container)
        canvas = findViewById(R.id.canvas)

        // YouTube content is shown without the wrapper and WebView backgrounds
        if (popup?.type == 2 && popup?.content?.contains("youtube")!!) {
            wrapper.background = null
            container.background = null
        }

        backCta = findViewById(R.id.backCta)
        title = findViewById(R.id.popupTitle)
        question = findViewById(R.id.question)
        backArrow = findViewById(R.id.backArrow)

        question.setOnClickListener(this)
        backCta.setOnClickListener(this)
        backArrow.setOnClickListener(this)
        title.setOnClickListener(this)
        canvas.setOnClickListener(this)

        // The close label is wired up here without a field, because nothing else uses it.
        findViewById<TextView>(R.id.popupClose).setOnClickListener(this)


        container.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // Renderer priority stays important only while the WebView is visible (the waive
            // flag), and the call exists only on API 26 and up.
            container.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging follows the app's debuggable flag, so release builds keep
            // it off.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        container.webViewClient = PageWebViewClient(this)
        container.webChromeClient = WebChromeClient()

        container.goBackOrForward(2)

        with(container.settings) {
            allowContentAccess = true
            allowFileAccess = true
            loadsImagesAutomatically = true
            // JavaScript must stay on for the BurnerBridge calls and the stylesheet injection in
            // onPageFinished.
            javaScriptEnabled = true
            displayZoomControls = false
            setAppCacheEnabled(true)
            domStorageEnabled = true
            builtInZoomControls = false
            setSupportZoom(false)
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            // Without a required user gesture, embedded media such as video players can start on
            // their own.
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // The name BurnerBridge must match the one used by the resize script in onPageFinished.
        container.addJavascriptInterface(JsBridge(this, this), "BurnerBridge")

        // The callback is set before the start so that ProgressActivity.onCreate can invoke it
        // once its instance exists.
        ProgressActivity.onReadyCallback = ShowProgressCallback
        startActivity(Intent(this, ProgressActivity::class.java))
        container.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        when (popup?.type) {
            1 -> { // web page
                container.loadUrl(popup?.content)
                popup?.siteTitle?.let { title.text = it }
                popup?.color?.let {

                    // The "rgb"/"rgba" forms are split by commas. For example, rgba(10,20,30,128)
                    // gives alpha 128, while rgb(10,20,30) has three parts and gets a fixed alpha
                    // of 200. Other strings go to Color.parseColor.
                    val color = if (it.startsWith("rgb")) {
                        val start = it.indexOf("(") + 1
                        val end = it.indexOf(")")
                        val argb = it.substring(start, end).split(",")
                        if (argb.size == 4) {
                            Color.argb(argb[3].trim().toInt(), argb[0].trim().toInt(),
                                    argb[1].trim().toInt(), argb[2].trim().toInt()) // alpha
                        } else {
                            Color.argb(200, argb[0].trim().toInt(), argb[1].trim().toInt(),
                                    argb[2].trim().toInt())  // no alpha
                        }
                    } else {
                        Color.parseColor(it)
                    }
                    // MULTIPLY tints the back button's image with the parsed color.
                    backCta.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
                }

                // The back button and arrow stay hidden unless an image is given; Picasso then
                // loads that image into the button.
                popup?.image?.let {
                    backCta.visibility = View.VISIBLE
                    backArrow.visibility = View.VISIBLE
                    Picasso.get().load(it).into(backCta)
                }
                popup?.question?.let { question.text = it }
            }
            2 -> {
                    popup?.siteTitle?.let { title.text = it }
                    // A base URL gives the HTML an origin for relative links; a fixed default is
                    // used when none is given.
                    container.loadDataWithBaseURL(
                            popup?.baseUrl ?: "https://app.example",
                            popup?.content, "text/html", "UTF-8", null)
            }
            3 -> {
               popup?.siteTitle?.let { title.text = it }
               // Raw HTML is loaded with no base URL, so relative references in it have nothing to
               // resolve against.
               container.loadData(popup?.content, "text/html", "UTF-8")
            }
            else -> {
                Toast.makeText(this, "Unsupported format", Toast.LENGTH_SHORT).show()
                this.finish()
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?, pageKey: Int) {
        // The instance is null after any earlier finish, so whichever of this or
        // HideProgressRunnable comes second does nothing.
        ProgressActivity.instance?.apply {
            this.setVisible(false)
            this.finish()
        }
        if (popup?.type == 2 && popup?.content?.contains("youtube")!!) {
            // For YouTube content, the page is asked to report its body height through the bridge.
            container.loadUrl("javascript:BurnerBridge.resize(document.body.getBoundingClientRect().height)")
        }
        findViewById<RelativeLayout>(R.id.container).visibility = View.VISIBLE
        try {
            val stream = assets.open("style.css")
            val size = stream.available()
            val buffer = ByteArray(size)
            stream.read(buffer)
            stream.close()
            // The CSS is sent as Base64 and decoded by window.atob, so quotes or newlines in the
            // file cannot break the JavaScript string literal.
            val css = Base64.encodeToString(buffer, Base64.NO_WRAP)
            val js = "javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('$css');" +
                    "parent.appendChild(style)" +
                    "})()"
            container.loadUrl(js)
        } catch (e: Exception) {
            // A missing or unreadable style.css only skips styling; the page stays shown.
            e.printStackTrace()
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?, pageKey: Int) {
        // This fallback hides the progress screen three seconds after loading starts, even if the
        // page never finishes.
        Handler().postDelayed(HideProgressRunnable, 3_000)
    }


    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean? {
        return true
    }


    override fun onResize(size: Float) {
        // Views may only be touched on the UI thread, so the resize is posted there whatever
        // thread calls it.
        runOnUiThread {
            val wrapper = findViewById<View>(R.id.container) as RelativeLayout
            val a = ExpandAnimation(wrapper)
            val currentHeight = wrapper.getLayoutParams().height
            // The reported size is scaled to pixels and padded by 100. For example, size 300 at
            // density 2 gives 700 px.
            val targetHeight = 100 + (size * resources.displayMetrics.density).toInt()
            a.startHeight = currentHeight
            // ExpandAnimation receives the change rather than the end height: growing from 400 to
            // 700 px passes 300.
            a.targetHeight = targetHeight - currentHeight
            a.duration = 500
            wrapper.startAnimation(a)
            wrapper.visibility = View.VISIBLE
        }
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean? {

        return true
    }

    override fun onUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {

    }

    override fun onRetryConnection() {
        // Reload goes through the UI thread because WebView methods must be called there.
        runOnUiThread { container.reload() }
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean? {
        return true
    }
}
