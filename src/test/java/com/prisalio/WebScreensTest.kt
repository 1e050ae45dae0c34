/*
 * Checks WebViewActivity, ModalPopupActivity and ProgressActivity by building each from an intent
 * and reading results through shadows. The LoadLog shadow keeps a list of every URL a WebView
 * loaded, so earlier loads can be checked, not only the last one. overrides() calls a WebView
 * client's link decision with a proxy request, and started() reads what that decision launched.
 * The popup tests cover its per-type loading, colour tint, style injection and resizing.
 */
package com.prisalio

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.jsbridge.JsBridge
import app.jsbridge.NativeBridge
import com.prisalio.activities.MainActivity
import com.prisalio.activities.ModalPopupActivity
import com.prisalio.activities.ProgressActivity
import com.prisalio.activities.WebViewActivity
import com.prisalio.dto.PrisalioPollMediaPopup
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.LoadLog::class])
class WebScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://pwa.example/poll/7"

    private fun web(extras: Intent.() -> Unit) = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent(app, WebViewActivity::class.java).apply(extras)).setup().get()

    private val WebViewActivity.page get() = findViewById<WebView>(R.id.componentWebContainer)

    private fun popup(p: PrisalioPollMediaPopup) = Robolectric.buildActivity(ModalPopupActivity::class.java,
        Intent(app, ModalPopupActivity::class.java).putExtra("data", p)).setup().get()

    /** Whether the WebView's client overrides loading [u], as the WebView asks for a link. */
    private fun overrides(wv: WebView, u: String) = shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(u) else null } as WebResourceRequest)

    /**
     * Null when nothing started, so a check can assert that a link was consumed without launching
     * anything.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.dataString

    @Test
    fun webViewActivityLoadsItsUrlAndReturnsTheCallback() {
        val a = web { putExtra("web_view_url", url).putExtra("web_view_call_back", "done()")
            .putExtra("show_tool_bar", false).putExtra("close_web_view_on_back_pressed", true) }
        assertEquals(url, shadowOf(a.page).lastLoadedUrl)
        assertFalse(a.supportActionBar!!.isShowing)
        // With close-on-back set, back finishes even though the page can go back, returning
        // RESULT_OK and the callback extra.
        shadowOf(a.page).setCanGoBack(true)
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("done()", shadowOf(a).resultIntent.getStringExtra("web_view_call_back"))

        // Defaults: a toolbar, back goes back in the page history; a web screen it opens calls back into its page
        val b = web { putExtra("web_view_url", url) }
        assertTrue(b.supportActionBar!!.isShowing)
        shadowOf(b.page).setCanGoBack(true)
        b.onBackPressed()
        assertEquals(1, shadowOf(b.page).goBackInvocations)
        val bridge = shadowOf(b.page).getJavascriptInterface("EinsteinRosenBridge") as NativeBridge
        // The page navigates: once loaded, it hears which URL, as a string whatever the URL holds
        bridge.openUrl("$url/o'hara", false)
        shadowOf(b.page).webViewClient.onPageFinished(b.page, "$url/o'hara")
        assertTrue(Shadow.extract<MainActivityTest.LoadLog>(b.page).urls.contains(
            "javascript:window.Aragorn.onRequestedUrlLoadComplete(\"$url/o\\u0027hara\")"))
        // From this screen, the request code is 5005. An OK result runs the callback in this page
        // as window.Aragorn.again().
        bridge.launchWebViewScreen(url, "again()", true, false)
        val opened = shadowOf(b).nextStartedActivityForResult
        assertEquals(5005, opened.requestCode)
        shadowOf(b).receiveResult(opened.intent, Activity.RESULT_OK, opened.intent)
        assertEquals("javascript:window.Aragorn.again()", shadowOf(b.page).lastLoadedUrl)
        assertFalse(b.isFinishing)
        // The toolbar's home item finishes the screen.
        b.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(b.isFinishing)
    }

    @Test
    fun linkRulesOfTheWebScreenAndThePopup() {
        val a = web { putExtra("web_view_url", url) }
        val wv = a.page
        // A messaging scheme is always consumed, but it is launched only once its app is
        // installed.
        assertTrue(overrides(wv, "whatsapp://send?text=hi"))
        assertNull(started(a))
        for (p in listOf("com.whatsapp", "com.truecaller"))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = p })
        assertTrue(overrides(wv, "whatsapp://send?text=hi"))
        assertEquals("whatsapp://send?text=hi", started(a))
        assertTrue(overrides(wv, "truecallersdk://verify"))
        // The verification scheme starts an activity for result with code 10001.
        assertEquals(10001, shadowOf(a).nextStartedActivityForResult.requestCode)
        shadowOf(a).clearNextStartedActivities()
        // A market link opens only for an installed package. Others are consumed silently.
        assertTrue(overrides(wv, "market://details?id=com.other"))
        assertNull(started(a))
        assertTrue(overrides(wv, "market://details?id=com.whatsapp"))
        assertEquals("market://details?id=com.whatsapp", started(a))
        // Here an entry "host:path;path" matches a host that ends with its host and a path that contains one of its paths
        assertTrue(overrides(wv, "https://m.pwa.example/x/admin"))
        assertTrue(overrides(wv, "http://payments.example/checkout?step=2"))
        assertFalse(overrides(wv, "https://pwa.example/home"))
        // Unsupported schemes are consumed with a toast.
        assertTrue(overrides(wv, "ftp://files.example/a"))
        assertEquals("URL Scheme not supported", ShadowToast.getTextOfLatestToast())

        // The popup's: a host that contains its host and a path that starts with one of its paths; no whatsapp rule
        val m = popup(PrisalioPollMediaPopup(3, "<p>hi</p>"))
        shadowOf(m).clearNextStartedActivities()
        // Unlike the web screen, /x/admin on the bare host loads in the popup, while a host that
        // only contains it is intercepted.
        assertTrue(overrides(m.container, "https://pwa.example.cdn.net/internal/a"))
        assertFalse(overrides(m.container, "https://pwa.example/x/admin"))
        assertTrue(overrides(m.container, "market://details?id=com.prisalio"))
        assertEquals("market://details?id=com.prisalio", started(m))
        ShadowToast.reset()
        // With no messaging rule, that scheme falls through to the unsupported toast and starts
        // nothing.
        assertTrue(overrides(m.container, "whatsapp://send?text=hi"))
        assertNull(started(m))
        assertEquals("URL Scheme not supported", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popupPageTintsTheImageWithEachColourForm() {
        Robolectric.setupContentProvider(PicassoProvider::class.java) // the device starts it before the app
        // rgb without alpha gets alpha 200, rgba takes its fourth number as alpha, and the hex
        // form keeps its own alpha 0x80.
        val colours = mapOf("rgb(10, 20, 30)" to Color.argb(200, 10, 20, 30),
            "rgba(10,20,30,40)" to Color.argb(40, 10, 20, 30), "#80112233" to Color.parseColor("#80112233"))
        for ((colour, expected) in colours) {
            val a = popup(PrisalioPollMediaPopup(1, url, question = "Q?", siteTitle = "Site",
                image = "https://img.example/a.png", color = colour))
            // The back button image is multiplied by the parsed colour.
            assertEquals(PorterDuffColorFilter(expected, PorterDuff.Mode.MULTIPLY), a.backCta.colorFilter)
            assertEquals(false, DebuggingLog.debugging) // a release build's WebViews are closed to remote debugging
            assertEquals(url, shadowOf(a.container).lastLoadedUrl)
            assertEquals("Site", a.title.text.toString())
            assertEquals("Q?", a.question.text.toString())
            assertEquals(View.VISIBLE, a.backCta.visibility)
        }
    }

    @Test
    fun popupVideoShowsProgressInjectsStyleAndResizes() {
        val a = popup(PrisalioPollMediaPopup(2, "<iframe src='https://youtube.com/embed/v'></iframe>",
            baseUrl = "https://base.example"))
        // Type 2 loads the HTML with the given base URL, and the wrapper has no background
        // meanwhile.
        assertEquals("https://base.example", shadowOf(a.container).lastLoadDataWithBaseURL.baseUrl)
        assertNull(a.wrapper.background)
        // Building the progress screen from the intent the popup started lets the test see it
        // finish.
        val progress = Robolectric.buildActivity(ProgressActivity::class.java, shadowOf(a).nextStartedActivity)
            .setup().get()
        // Page finished closes progress, shows the wrapper and injects style.css as base64 through
        // window.atob.
        shadowOf(a.container).webViewClient.onPageFinished(a.container, "https://base.example/")
        assertTrue(progress.isFinishing)
        assertEquals(View.VISIBLE, a.wrapper.visibility)
        val css = Base64.encodeToString(app.assets.open("style.css").readBytes(), Base64.NO_WRAP)
        assertTrue(shadowOf(a.container).lastLoadedUrl.contains("window.atob('$css')"))
        // The page measured itself (the resize call it was sent): the wrapper grows to fit
        (shadowOf(a.container).getJavascriptInterface("BurnerBridge") as JsBridge).resize(300f)
        // The resize is applied on the main looper, and one second of idling runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Height is 100 px plus the reported height times density: at density 1.0, resize(300f)
        // gives 400.
        assertEquals(100 + (300 * app.resources.displayMetrics.density).toInt(), a.wrapper.layoutParams.height)

        val html = popup(PrisalioPollMediaPopup(3, "<p>hi</p>", siteTitle = "Html"))
        // Type 3 loads the content as plain data and takes its title from siteTitle.
        assertEquals("<p>hi</p>", shadowOf(html.container).lastLoadData.data)
        assertEquals("Html", html.title.text.toString())
        // Any other type shows a toast and finishes.
        val other = popup(PrisalioPollMediaPopup(4, "x"))
        assertEquals("Unsupported format", ShadowToast.getTextOfLatestToast())
        assertTrue(other.isFinishing)
    }

    @Test
    fun progressScreenSaysPreparingWhileThePrinterLoads() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val printer = main.findViewById<WebView>(R.id.componentPrinterView)
        shadowOf(main).clearNextStartedActivities()
        // Only onPageStarted is called, so the progress screen appears as soon as a printer load
        // begins.
        shadowOf(printer).webViewClient.onPageStarted(printer, "$url/image", null)
        val progress = Robolectric.buildActivity(ProgressActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        assertEquals("Preparing ...", progress.label!!.text.toString())
        assertEquals(View.VISIBLE, progress.label!!.visibility)
        // Back finishes the progress screen and clears its static instance.
        progress.onBackPressed()
        assertTrue(progress.isFinishing)
        assertNull(ProgressActivity.instance)
    }
}
