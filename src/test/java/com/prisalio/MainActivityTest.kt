/*
 * Robolectric tests of MainActivity, the screen that hosts the web app in a WebView. They cover
 * splash and offline handling, deep links, shared text and images, back navigation, link rules,
 * JavaScript dialogs, activity results, file choosing, page permissions and logout. Each test
 * begins with start, which sets the login flag and then builds the activity. The WebView is read
 * through its shadows: LoadLog keeps every URL passed to loadUrl, and lastLoadedUrl gives the
 * latest. Page events are driven by calling the WebViewClient and WebChromeClient the activity
 * installed. Answers from other activities are fed in through callOnActivityResult. Most outcomes
 * reach the page as javascript: URLs that call functions on window.Aragorn.
 */
package com.prisalio

import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.engage.core.DataStore
import app.jsbridge.NativeBridge
import app.security.AppPreferences
import com.google.android.gms.auth.api.credentials.Credential
import com.nguyenhoanglam.imagepicker.model.Image
import com.prisalio.activities.MainActivity
import com.prisalio.services.SmsBroadcastReceiverService
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.LoadLog::class])
class MainActivityTest {
    /** Keeps every URL a WebView was asked to load. */
    @Implements(WebView::class)
    class LoadLog : DebuggingLog() {
        val urls = mutableListOf<String?>()
        /**
         * Records the URL before delegating, so the base shadow's lastLoadedUrl still updates.
         */
        @Implementation
        override fun loadUrl(url: String?, headers: Map<String, String>?) { urls += url; super.loadUrl(url, headers) }
    }

    /**
     * Registered for the contacts authority in resultsReachThePage. Every query returns one row,
     * filling the first two requested columns with a phone number and a name.
     */
    class Contacts : ContentProvider() {
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf("+91 98765 43210", "Ann")) }
        override fun onCreate() = true
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read on each use, not captured when the test object is built.
     */
    private val pwa get() = AppPreferences.getPwaUrl()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    /**
     * Looked up on each use, because start can replace the activity.
     */
    private val web get() = a.findViewById<WebView>(R.id.componentWebContainer)
    private val loads get() = Shadow.extract<LoadLog>(web).urls
    private val last get() = shadowOf(web).lastLoadedUrl

    /**
     * Sets the login flag before building so creation sees it, then replaces controller and a with
     * the new activity.
     */
    private fun start(intent: Intent? = null, loggedIn: Boolean = false) {
        AppPreferences.setUserLoggedIn(loggedIn)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        a = controller.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun finished(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)
    private fun result(code: Int, data: Intent?) = shadowOf(a).callOnActivityResult(code, RESULT_OK, data)
    /**
     * The proxy returns the parsed URI for every method, so the request's getUrl yields the given
     * URL.
     */
    private fun override(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) }
            as WebResourceRequest)
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
    /**
     * null clears the active network, and any other type installs a connected network of that
     * type. The broadcast plus idle let the activity react before the next assertion.
     */
    private fun setNetwork(type: Int?) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); idle()
    }

    @Test
    fun mainScreenHidesSplashListensForSmsAndGoesOfflineAndBack() {
        start()
        assertEquals(false, DebuggingLog.debugging) // a release build's WebViews are closed to remote debugging
        assertNotNull(SmsBroadcastReceiverService.webViewBridge)
        val splash = a.findViewById<View>(R.id.splashImage)!!
        assertEquals(View.VISIBLE, splash.visibility)
        finished(pwa)
        assertEquals(View.GONE, splash.visibility)
        val count = loads.size
        setNetwork(ConnectivityManager.TYPE_WIFI) // online while online: no reload
        assertEquals(count, loads.size)
        setNetwork(null)
        // Losing the network loads the bundled offline page, and regaining it reloads the web app.
        assertEquals("file:///android_asset/no-internet.html", last)
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        assertEquals(pwa, last)

        // The page navigates: once loaded, it hears which URL, as a string whatever the URL holds
        val quoted = "$pwa/p/it's"
        (shadowOf(web).getJavascriptInterface("EinsteinRosenBridge") as NativeBridge).openUrl(quoted, false)
        finished(quoted)
        assertTrue(loads.contains("javascript:window.Aragorn.onRequestedUrlLoadComplete(\"$pwa/p/it\\u0027s\")"))
    }

    @Test
    fun deepLinksResolveEachIntentForm() {
        // A full URL on the web app's host is loaded as it is.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://pwa.example/poll/1")))
        assertEquals("https://pwa.example/poll/1", last)
        // The running activity handles each newIntent. Relative paths, the custom scheme and
        // deep_link_url extras all load under the web-app base. A link to another host loads
        // nothing, so the last URL stays at /poll/5.
        for ((intent, url) in listOf(
            Intent(Intent.ACTION_VIEW, Uri.parse("/poll/2")) to "/poll/2",
            Intent(Intent.ACTION_VIEW, Uri.parse("prisalio://poll/3")) to "/poll/3",
            Intent().putExtra("deep_link_url", "/poll/4") to "/poll/4",
            Intent().putExtra("deep_link_url", "https://pwa.example/poll/5") to "/poll/5",
            Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/6")) to "/poll/5")) {
            controller.newIntent(intent)
            assertEquals(pwa + url, last)
        }
    }

    @Test
    fun sharedTextAndImageOpenPollAuthoring() {
        val authoring = pwa + AppPreferences.getPwaAuthoringPath()
        start(Intent(Intent.ACTION_SEND).setType("text/plain")) // no text: authoring opens, with no poll
        assertEquals(listOf("$authoring?preload"), loads)
        // With text, the preload is followed by the authoring page. Once that page finishes, the
        // text and the URL found in it are sent as the poll's title and url.
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Best? https://x.example/p"))
        assertEquals(listOf("$authoring?preload", authoring), loads)
        finished(authoring)
        assertTrue(loads.contains("javascript:window.Aragorn.authorNewPoll(JSON.stringify(" +
            """{"title":"Best? https://x.example/p","url":"https://x.example/p"}))"""))

        val png = File(app.cacheDir, "s.png")
        // A 4x4 solid-colour image saved as PNG, to be shared.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(-0xff8000) }
            .compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(png))
        start(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)))
        val end = System.currentTimeMillis() + 5000
        // The image is handled asynchronously, so this polls until the authoring page is requested
        // or five seconds pass.
        while (authoring !in loads && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        finished(authoring)
        // The page gets the image as JPEG at quality 70, Base64 without line breaks, inside a data
        // URI. Re-encoding the same bitmap here gives the expected text.
        val jpeg = java.io.ByteArrayOutputStream()
        BitmapFactory.decodeFile(png.path).compress(Bitmap.CompressFormat.JPEG, 70, jpeg)
        assertTrue(loads.any { "\"image\":\"data:image/jpeg;base64," +
            Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) + "\"" in it!! })
    }

    @Test
    fun backWalksTheThreeUrlHistoryThenGoesHomeThenExits() {
        start(loggedIn = true)
        // canGoBack is forced true, so the counts below follow the activity's own record of
        // visited URLs.
        val shadow = shadowOf(web).apply { setCanGoBack(true) }
        fun visit(vararg paths: String, reload: Boolean = false) =
            paths.forEach { shadow.webViewClient.doUpdateVisitedHistory(web, pwa + it, reload) }
        visit("/a", "/a"); visit("/b", reload = true) // a repeat and a reload are no new entries
        // The history is /a then /b. The first press goes back, and the second finds no earlier
        // entry and loads /home.
        repeat(2) { a.onBackPressed() }
        assertEquals(1, shadow.goBackInvocations)
        assertEquals("$pwa/home", last)
        visit("/c", "/d", "/e", "/f")
        repeat(4) { a.onBackPressed() } // the last three of c, d, e, f, then out of /home
        assertEquals(4, shadow.goBackInvocations)
        assertTrue(a.isFinishing)
    }

    @Test
    fun linkRulesOpenAppsWhitelistAndBlacklist() {
        start()
        // Only installed packages get their links opened.
        install("com.whatsapp"); install("com.truecaller")
        // An app scheme starts an activity with the link as its data, and the URL is consumed.
        assertTrue(override("whatsapp://send?text=hi"))
        assertEquals("whatsapp://send?text=hi", shadowOf(a).nextStartedActivity.dataString)
        // A store link starts an activity only for an installed package. For any other package it
        // is consumed and nothing starts.
        assertTrue(override("market://details?id=com.whatsapp"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        assertTrue(override("market://details?id=com.evil"))
        assertNull(shadowOf(a).nextStartedActivity)
        // This scheme starts an activity for result with request code 10001, the code
        // resultsReachThePage answers.
        assertTrue(override("truecallersdk://verify"))
        assertEquals(10001, shadowOf(a).nextStartedActivityForResult.requestCode)
        // blacklisted_urls: pwa.example:/admin;/internal,payments.example:/checkout
        for (url in listOf("https://pwa.example/admin/x", "http://pwa.example/internal", "https://m.payments.example/checkout"))
            assertTrue(url, override(url))
        // A listed host with an unlisted path, or a listed path on another host, is left for the
        // WebView to load.
        for (url in listOf("https://pwa.example/poll", "https://payments.example/cart", "https://other.example/admin"))
            assertFalse(url, override(url))
        assertNull(ShadowToast.getTextOfLatestToast())
        // An unknown scheme is consumed and shows a toast.
        assertTrue(override("ftp://x.example/f"))
        assertEquals("URL Scheme not supported", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun jsAlertAndConfirmAnswerThePage() {
        start()
        val confirmed = mutableListOf<String>()
        // Shows an alert or confirm for msg, checks the dialog text, presses the given button and
        // returns the JsResult. The result's confirm records msg.
        fun show(alert: Boolean, msg: String, button: Int) = JsResult { confirmed += msg }.also { r ->
            val chrome = shadowOf(web).webChromeClient
            assertTrue(if (alert) chrome.onJsAlert(web, pwa, msg, r) else chrome.onJsConfirm(web, pwa, msg, r))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(msg, dialog.findViewById<TextView>(android.R.id.message)!!.text)
            dialog.getButton(button).performClick(); idle()
        }
        show(true, "Hi", AlertDialog.BUTTON_POSITIVE)
        show(false, "Sure?", AlertDialog.BUTTON_POSITIVE)
        // The negative button cancels the result, so its message is not recorded.
        assertTrue(shadowOf(show(false, "Really?", AlertDialog.BUTTON_NEGATIVE)).wasCancelled())
        assertEquals(listOf("Hi", "Sure?"), confirmed)
    }

    @Test
    fun resultsReachThePage() {
        start()
        // Each request code maps to its own page function. For 2003 the function comes from the
        // web_view_call_back extra.
        result(10001, null)
        assertEquals("javascript:window.Aragorn.verifyTruecallerUser()", last)
        result(2310, null)
        assertEquals("javascript:window.Aragorn.closePopup()", last)
        result(2003, Intent().putExtra("web_view_call_back", "done()"))
        assertEquals("javascript:window.Aragorn.done()", last)
        // The credential's number reaches the page without the +91 prefix and spaces.
        result(2042, Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder("+91 98765 43210").build()))
        assertEquals("javascript:window.Aragorn.autoFillPhoneNumber('9876543210')", last)

        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        val bridge = shadowOf(web).getJavascriptInterface("EinsteinRosenBridge") as NativeBridge
        // Single pick: the chosen row is read from the provider and sent as a JSON array with name
        // and phone.
        bridge.getContact(false, 1, "onContact")
        result(shadowOf(a).nextStartedActivityForResult.requestCode, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")))
        assertEquals("""javascript:window.Aragorn.onContact("[{\"name\":\"Ann\",\"phone\":\"9876543210\"}]")""", last)
        // Multiple pick: results come back as name;phone strings, and only the phone reaches the
        // page.
        bridge.getContact(true, 5, "onContacts")
        result(shadowOf(a).nextStartedActivityForResult.requestCode,
            Intent().putStringArrayListExtra("result", arrayListOf("Bob;+91 98765 43211")))
        assertEquals("""javascript:window.Aragorn.onContacts("[{\"phone\":\"9876543211\"}]")""", last)
    }

    @Test
    fun fileChooserAsksPermissionsThenReturnsPickedOrCapturedImage() {
        start()
        // Every value handed to the file callback, in order; null stands for a refused choice.
        val got = mutableListOf<List<Uri>?>()
        val chrome = shadowOf(web).webChromeClient
        fun choose(capture: Boolean) = chrome.onShowFileChooser(web, ValueCallback { got += it?.toList() }, object : FileChooserParams() {
            override fun getMode() = 0
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        val perms = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        // Answers the permission request the activity started, giving one grant result for each of
        // the two permissions.
        fun answer(vararg grants: Int) = shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
        // A denied camera permission answers the chooser with null.
        choose(false)
        answer(0, PackageManager.PERMISSION_DENIED)
        choose(false)
        // Both permissions are granted in the system state too, after which the image picker opens
        // with request code 10004.
        shadowOf(app).grantPermissions(*perms)
        answer(0, 0)
        assertEquals(10004, shadowOf(a).nextStartedActivityForResult.requestCode)
        // The picked image's id becomes a MediaStore content URI ending in 7.
        result(10004, Intent().putParcelableArrayListExtra("ImagePickerImages", arrayListOf(Image(7, "p", "/p.jpg"))))

        // The page asks for the camera: granted to the web app's own origin, denied to any other
        val asked = mutableListOf<String>()
        for (origin in listOf("$pwa/", "https://other.example/")) chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { asked += "grant $origin" }
            override fun deny() { asked += "deny $origin" }
        })
        assertEquals(listOf("grant $pwa/", "deny https://other.example/"), asked)

        // A camera app must resolve, or the capture intent cannot be started.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } })
        choose(true)
        assertEquals(10002, shadowOf(a).nextStartedActivityForResult.requestCode)
        // Even without data, the photo is taken as the single file in the app's Pictures folder
        // and returned as a file URI.
        result(10002, null)
        val photo = app.getExternalFilesDir("Pictures")!!.listFiles()!!.single()
        assertEquals(listOf(null, listOf(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")),
            listOf(Uri.fromFile(photo))), got)
    }

    @Test
    fun logoutFromThePageClearsUserAndListensForSms() {
        // Stored user data that logout must remove.
        AppPreferences.sharedPreferences.edit().putString("user_profile_data", "{}").putString("user_auth_fb_token", "t")
            .putString("user_auth_token", "t").commit()
        start(loggedIn = true)
        // While logged in, the SMS listener has no bridge, and logout attaches it.
        assertNull(SmsBroadcastReceiverService.webViewBridge)
        DataStore.getInstance(app).saveUserAttributes(JSONObject("{\"a\":1}"))
        (shadowOf(web).getJavascriptInterface("EinsteinRosenBridge") as NativeBridge).onUserLogout(); idle()
        assertEquals(0, DataStore.getInstance(app).userAttributes.length())
        assertFalse(AppPreferences.isUserLoggedIn())
        for (key in listOf("user_profile_data", "user_auth_fb_token", "user_auth_token"))
            assertFalse(key, AppPreferences.sharedPreferences.contains(key))
        // After logout the page switches to the logged-out web-app URL.
        assertEquals(AppPreferences.getNonLoggedInPwaUrl(), last)
        assertNotNull(SmsBroadcastReceiverService.webViewBridge)
    }
}
