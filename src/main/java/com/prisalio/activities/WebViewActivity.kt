/*
 * Hosts a BridgeWebView on a screen whose start URL, toolbar and back behaviour come from intent
 * extras, and answers the bridge's callbacks for page loads, JavaScript dialogs, link routing and
 * native popups. Navigation decisions run through shouldOverrideUrl. It hands app deep links and
 * whitelisted store links to other apps, and it blocks listed web paths. Results flow back into
 * the page as javascript: calls on window.Aragorn, and onActivityResult maps each request code
 * started here to its script. Child web screens return their callback name through closeScreen,
 * which hands back the launching intent as the result.
 */
package com.prisalio.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog

import com.google.android.gms.common.wrappers.InstantApps
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prisalio.R
import com.prisalio.dto.PrisalioPollMediaPopup

import app.base.BaseActivity
import app.callbacks.WebChromeHandler
import app.callbacks.WebViewCallbacks
import app.security.AppPreferences
import app.webview.bridge.BridgeWebView

@Suppress("DEPRECATION")
class WebViewActivity : BaseActivity(), WebViewCallbacks, WebChromeHandler {

    /**
     * Bridge wrapper around the layout's WebView, created in onCreate; every injected script goes
     * through its loadPage, so a call made before onCreate does nothing because of the null check.
     */
    private var webContainer: BridgeWebView? = null
    /**
     * Read once from the close_web_view_on_back_pressed extra; when true, back closes the screen
     * even if the WebView has history.
     */
    private var closeOnBackPressed = false
    /**
     * Id-to-view cache, created lazily and filled by findCachedView.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Request code for child WebViewActivity screens; onActivityResult uses it to run the child's
     * callback script.
     */
    private val callbackRequestCode = 5005

    override fun captureScreenshot(url: String?) {
        Log.e("WebViewActivity", url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?, pageKey: Int) {
        // Guests outside an instant app may stay only on root or local pages, and a start with a
        // real path and a non-file scheme reloads the PWA URL; for example a path of /orders
        // triggers the reload, while / or an empty path does not.
        if(!AppPreferences.isUserLoggedIn() && !InstantApps.isInstantApp(this)){
            val parseUrl = Uri.parse(url)
            if(!parseUrl.path.equals("") && !parseUrl.path.equals("/") && !parseUrl.scheme.equals("file")) {
                webContainer?.loadPage(AppPreferences.getPwaUrl(), 0)
            }
        }
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean? {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(message)
        builder.setPositiveButton("Okay") { dialog, which -> result?.confirm() }
        builder.setOnCancelListener { result?.cancel() }
        // The dialog is shown on the UI thread, and the JS result stays pending until the button
        // or cancel resolves it; returning true marks the dialog as handled here.
        runOnUiThread(OkCancelDialogRunnable(builder))
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?, pageKey: Int) {
        val progressBar = findCachedView(R.id.progressBar) as ProgressBar?
        progressBar?.visibility = View.GONE

        // Key 3 is what onNavigate passes to loadPage, so only navigations the page asked for
        // report completion to window.Aragorn, with the URL turned into a JS string literal.
        if (pageKey == 3) {
            webContainer?.loadPage("javascript:window.Aragorn.onRequestedUrlLoadComplete(${MainActivity.toJsStringLiteral(url.toString())})", 1)
        }
    }

    override fun onLaunchWebScreen(url: String?, callback: String?, showToolBar: Boolean, closeOnBackPressed: Boolean) {
        val webViewIntent = Intent(this, WebViewActivity::class.java)
        webViewIntent.putExtra("web_view_url", url)
        webViewIntent.putExtra("web_view_call_back", callback)
        // The child returns under callbackRequestCode, and closeScreen in the child hands back
        // this intent, so the callback extra set here reaches onActivityResult.
        startActivityForResult(webViewIntent, callbackRequestCode)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrl(view: WebView?, request: WebResourceRequest?): Boolean {
        var isAppInstalled : Boolean
        // Schemes are tested by substring on the whole URL in this order, so the first branch
        // whose string appears anywhere in the URL is taken.
        if (request?.url.toString().contains("whatsapp:")) {
            // The deep link fires only when getPackageInfo finds the package; a lookup failure
            // counts as not installed, and the link is dropped without notice.
            isAppInstalled = try {
                packageManager.getPackageInfo("com.whatsapp", 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            if(isAppInstalled) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(request?.url.toString())
                try {
                    startActivity(i)
                } catch (e: Exception) {

                }
            }
        } else if (request?.url.toString().contains("truecallersdk:")) {
            isAppInstalled = try {
                packageManager.getPackageInfo("com.truecaller", 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            if(isAppInstalled) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(request?.url.toString())
                try {
                    // Started for a result so that onActivityResult, under code 10001, can ask the
                    // page to verify the user.
                    startActivityForResult(i, 10001)
                } catch (e: Exception) {

                }
            }
        } else if (request?.url.toString().contains("market:")) {
            val parseUrl = Uri.parse(request?.url.toString())
            if(AppPreferences.whitelistedMarketPackages.contains(parseUrl.getQueryParameter("id"))) {
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = parseUrl
                    startActivity(intent)
                } catch (anfe: ActivityNotFoundException) {
                }
            }
        } else if(request?.url.toString().contains("https:") || request?.url.toString().contains("http:")) {
            val parseUrl = Uri.parse(request?.url.toString())
            // Each entry is "host:path1;path2"; a match on host and any path overrides loading
            for(url in AppPreferences.blacklistedUrls){
                val spl = url.split(":")
                val host = spl[0]
                val pathArr = if(spl.size == 2) spl[1].split(";") else null
                // Host matching is by suffix and path matching by substring: entry a.b:/news;/live
                // blocks host x.a.b with path /news/today, because x.a.b ends with a.b and the
                // path contains /news. An entry without a colon gives no path list and never
                // matches.
                if(parseUrl.host.toString().endsWith(host) && pathArr != null) {
                    pathArr.forEach {
                        if(parseUrl.path.toString().contains(it)) {
                            return true
                        }
                    }
                }
            }
            // Only http or https URLs that match no blacklist entry return false; every other
            // branch ends at the final return true, whether or not an app took the link.
            return false
        }else {
            // Any other scheme is reported to the user and logged to Crashlytics.
            Toast.makeText(this,"URL Scheme not supported", Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().log("Unsupported URL Scheme ${request?.url}")
        }
        return true
    }

    override fun onRetryConnection() {
    }

    override fun closeActivity() {
        closeScreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each code matches a launch made here: 2310 from onShowPollPopup, 10001 from the deep
        // link in shouldOverrideUrl, and callbackRequestCode from onLaunchWebScreen.
        if (requestCode == 2310) {
            webContainer?.loadPage("javascript:window.Aragorn.closePopup()", 1)
        }else if (requestCode == 10001) {
            webContainer?.loadPage("javascript:window.Aragorn.verifyTruecallerUser()", 1)
        } else if (callbackRequestCode == requestCode) {
            // The callback name comes from the child's result intent and is appended as a call on
            // window.Aragorn; with no data it falls back to an empty name.
            val callback = data?.getStringExtra("web_view_call_back") ?: ""
            webContainer?.loadPage("javascript:window.Aragorn.$callback", 1)
        }
    }

    override fun onBackPressed() {
        // Order matters: the close flag wins over WebView history, and history is walked back
        // before the screen finally closes.
        if (closeOnBackPressed) {
            closeScreen()
        } else if ((findCachedView(R.id.componentWebContainer) as WebView?)?.canGoBack() == true) {
            (findCachedView(R.id.componentWebContainer) as WebView?)?.goBack()
        } else {
            closeScreen()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // The toolbar shows with an up arrow unless show_tool_bar is explicitly false.
        if (intent != null && intent.getBooleanExtra("show_tool_bar", true)) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            supportActionBar?.hide()
        }
        closeOnBackPressed = intent?.getBooleanExtra("close_web_view_on_back_pressed",false) ?: false
        // The activity serves as both callback handlers for the bridge. The first page is the
        // web_view_url extra; without it, an instant app gets the non-logged-in PWA URL and
        // otherwise the regular PWA URL.
        webContainer = BridgeWebView(this, (findCachedView(R.id.componentWebContainer) as WebView), this, this)
        (findCachedView(R.id.componentWebContainer) as WebView?)?.loadUrl(intent?.getStringExtra("web_view_url") ?: if (InstantApps.isInstantApp(this)) AppPreferences.getNonLoggedInPwaUrl() else AppPreferences.getPwaUrl())
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent reloads only when it carries web_view_url; the toolbar and back flags from
        // onCreate are not read again.
        intent?.getStringExtra("web_view_url")?.run {
            (findCachedView(R.id.componentWebContainer) as WebView?)?.loadUrl(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                closeScreen()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean? {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(message)
        builder.setPositiveButton("Yes") { _, _ -> result?.confirm() }
        builder.setNegativeButton("No") { _, _ -> result?.cancel() }
        builder.setOnCancelListener { result?.cancel() }
        // JS alerts get a two-button dialog where Yes confirms and No or cancel cancels; returning
        // true marks the alert as handled.
        runOnUiThread(YesNoDialogRunnable(builder))
        return true
    }

    override fun onJsPrompt(view: WebView?, url: String?, messages: String?, defaultValue: String?, result: JsPromptResult?): Boolean? {
        return null
    }

    override fun onShowPollPopup(popup: PrisalioPollMediaPopup?) {
        val modalIntent = Intent(this, ModalPopupActivity::class.java)
        modalIntent.putExtra("data", popup)
        // Request code 2310 tells onActivityResult to close the page's popup once the modal
        // returns.
        startActivityForResult(modalIntent, 2310)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in)
    }

    fun closeScreen() {
        // Returns the launching intent as the result, so a parent WebViewActivity gets back its
        // web_view_call_back extra.
        intent?.run { setResult(Activity.RESULT_OK, this) }
        finish()
    }

    override fun onLogout() {
    }

    override fun onUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
    }

    override fun onNavigate(url: String?) {
        // Posted to the UI thread because bridge calls may arrive off it and WebView calls must
        // run there; key 3 makes onPageFinished report the finished load.
        runOnUiThread {
            webContainer?.loadPage(url, 3)
        }
    }

    fun findCachedView(id:Int): View? {
        // The map is created on first use; a view that isn't found is stored as null and looked up
        // again on the next call.
        if(viewCache == null) viewCache = HashMap()
        var view = viewCache?.get(id)
        if (view == null) {
            view = findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }
}
