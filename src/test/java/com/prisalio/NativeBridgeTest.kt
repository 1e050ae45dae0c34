/*
 * Drives the JavaScript interface that MainActivity's main WebView registers as
 * "EinsteinRosenBridge" by calling its methods as the page would, then checks the effects through
 * Robolectric shadows: Firebase analytics state, preferences, started activities, loaded URLs and
 * dialogs. Each test first calls bridge(), which builds the activity, discards whatever it started
 * during setup and pulls out the interface. Every helper that reads main therefore depends on
 * bridge() having run. Sharing goes through the hidden printer WebView: the bridge loads the image
 * URL there, and printed() plays the page's callback and the delay before the share intent
 * appears. The network helper and the geocoder shadow set device state that the bridge reads.
 */
package com.prisalio

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.location.*
import android.net.*
import android.os.Build
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.webkit.WebView
import app.analytics.AnalyticsHelper
import app.engage.core.DataStore
import app.jsbridge.JsBridge
import app.jsbridge.NativeBridge
import app.notifications.NotificationStatus.*
import app.notifications.NotificationType
import app.security.AppPreferences
import com.google.android.gms.instantapps.InstantApps
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.prisalio.activities.*
import com.prisalio.dto.*
import host.gms.ShadowAdvertisingIdClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale

/** The host's geocoder: Robolectric's own keeps its answers per Geocoder, and the app makes a new one per call. */
@Implements(Geocoder::class)
class PuneGeocoder {
    /**
     * Returns one fixed address whatever the coordinates and max are. A test then only has to
     * supply a last known location for the bridge's reply to carry a country code and locality. It
     * applies only where a test's Config names this shadow.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int) = listOf(Address(Locale.US).apply {
        countryCode = "IN"; locality = "Pune" })
}

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    /**
     * page and printer look the views up on each access, so they always read the MainActivity that
     * the latest bridge() call built.
     */
    private val page get() = main.findViewById<WebView>(R.id.componentWebContainer)
    private val printer get() = main.findViewById<WebView>(R.id.componentPrinterView)
    /**
     * Each read consumes the oldest started-for-result entry, so two reads return two different
     * activities, and null once none is left.
     */
    private val next get() = shadowOf(main).nextStartedActivityForResult
    /**
     * Tests write raw keys here to seed state that the bridge later reads back.
     */
    private val prefs get() = AppPreferences.sharedPreferences

    /** MainActivity from the launcher and the bridge its main WebView registered. */
    private fun bridge(): NativeBridge {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() runs create, start and resume, which may start activities of their own. Clearing
        // afterwards leaves next and nextStartedActivity holding only what the test's own calls
        // start.
        shadowOf(main).clearNextStartedActivities()
        // This is the same object the page would call, so calls on it act on the live activity.
        return shadowOf(page).getJavascriptInterface("EinsteinRosenBridge") as NativeBridge
    }

    /**
     * A null type removes the active network, which is how tests model having no connection. Any
     * other type installs a connected NetworkInfo of that type with subtype 0, marked available.
     */
    private fun network(type: Int?) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0,
            true, NetworkInfo.State.CONNECTED) })

    /**
     * Runs the main-looper tasks that fall due within ms of paused time. The default 0 runs only
     * what is due now, not delayed posts.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A bare PackageInfo carrying only the name is enough for lookups by package name. It uses
     * main's package manager, so bridge() must come first.
     */
    private fun install(p: String) = shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = p })

    /** The printer page has drawn: it calls back, and the screenshot is taken 1 s later. */
    private fun printed(): Intent {
        printer.right = 320; printer.bottom = 480 // Robolectric's WebView is never laid out; the device's would be
        (shadowOf(printer).getJavascriptInterface("EinsteinRosenBridge") as NativeBridge).onPollCreativeLoaded("7")
        // Idling for less than the screenshot delay would leave no share intent started yet.
        idle(1_000)
        // The started activity is a chooser that carries the share intent in EXTRA_INTENT. The !!
        // fails the test if nothing was started.
        return shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun analyticsReachFirebase() {
        val b = bridge()
        b.setCurrentScreen("poll")
        b.logEvent("vote", null)
        b.setUserProperty("lang", "hi")
        // Setting a property to null leaves no entry for it, as the final assert checks.
        b.setUserProperty("city", null)
        val analytics = FirebaseAnalytics.getInstance(main)
        assertEquals("poll", analytics.currentScreenName)
        assertEquals("vote", analytics.events.last().name)
        // With a JSON string, the event parameters come from its keys, and the number 2 is read
        // back as the string "2".
        b.logEvent("poll_vote", "{\"poll\":\"p1\",\"choice\":2}")
        val params = analytics.events.last().params
        assertEquals("p1", params.getString("poll"))
        assertEquals("2", params.getString("choice"))
        assertEquals("hi", analytics.userProperties["lang"])
        assertFalse(analytics.userProperties.containsKey("city"))
    }

    @Test
    fun userDataReachesTheEngagementStoreAndPreferences() {
        val b = bridge()
        // Values are typed from their text: "31" arrives as an Int, "2.5" as a Double, and "blue"
        // stays a String.
        b.setMapUserAttribute("age", "31")
        b.setMapUserAttribute("score", "2.5")
        b.setMapUserAttribute("team", "blue")
        // The profile's guid becomes the engagement store's unique-ID attribute, and storing the
        // profile marks the user as logged in.
        b.setUserProfile("{\"name\":\"Ana\",\"phone\":\"9876543210\",\"handle\":\"ana\",\"guid\":\"g-1\"}")
        val attributes = DataStore.getInstance(main).userAttributes
        assertEquals(31, attributes.get("age"))
        assertEquals(2.5, attributes.get("score"))
        assertEquals("blue", attributes.get("team"))
        assertEquals("g-1", attributes.get("USER_ATTRIBUTE_UNIQUE_ID"))
        assertTrue(AppPreferences.isUserLoggedIn())
        assertEquals("Ana", AppPreferences.userProfile!!.name)

        val session = AnalyticsHelper.getInstance(main).session
        // Zeroing the time first lets the later check prove that tracking an event counts as
        // interaction.
        session.lastInteractionTime = 0
        b.setMapTrackEvent("voted", "{\"poll\":\"7\"}")
        assertTrue(session.lastInteractionTime > 0)

        // The two tokens go to different places: bearerToken to the raw user_auth_token
        // preference, and fbaToken to AppPreferences.userAuthToken.
        b.setAuthToken("{\"bearerToken\":\"bt\",\"fbaToken\":\"ft\"}")
        assertEquals("bt", prefs.getString("user_auth_token", null))
        assertEquals("ft", AppPreferences.userAuthToken)
    }

    @Test
    fun sharingScreenshotsThePrinterPage() {
        val b = bridge()
        // Sharing a poll loads its screenShot URL into the printer, and the share itself waits
        // until printed() runs.
        b.onUserSharePollResult("{\"title\":\"Best?\",\"url\":\"https://pwa.example/p/7\"," +
            "\"screenShot\":\"https://pwa.example/p/7/image\"}")
        assertEquals("https://pwa.example/p/7/image", shadowOf(printer).lastLoadedUrl)
        val poll = printed()
        // The title, a newline, "Vote here: " and the url join into the text: "Best?" with
        // ".../p/7" gives the asserted string.
        assertEquals("Best?\nVote here: https://pwa.example/p/7", poll.getStringExtra(Intent.EXTRA_TEXT))
        // The image goes out as a content URI under the app's provider authority. It is backed by
        // a non-empty file in the external cache, named by the URI's last path segment.
        val stream = poll.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.prisalio.provider", stream.authority)
        assertTrue(File(main.externalCacheDir, stream.lastPathSegment!!).length() > 0)

        // With an image, shareContent also goes through the printer, and the text is the message,
        // a newline and the url.
        b.shareContent("{\"message\":\"Look\",\"url\":\"https://pwa.example/p/8\",\"image\":\"https://img.example/8\",\"appPackage\":\"com.whatsapp\"}")
        assertEquals("https://img.example/8", shadowOf(printer).lastLoadedUrl)
        assertEquals("Look\nhttps://pwa.example/p/8", printed().getStringExtra(Intent.EXTRA_TEXT))
        b.shareContent("{\"message\":\"Any app\",\"image\":\"https://img.example/9\"}") // no app named: the chooser
        // With no url, only the message remains, and the share intent names no package.
        printed().run { assertEquals("Any app", getStringExtra(Intent.EXTRA_TEXT)); assertNull(`package`) }

        // With the appPackage target installed and no image, no printer step runs. A chooser
        // titled from title starts at once, wrapping a text intent aimed at that package.
        install("com.whatsapp")
        b.shareContent("{\"title\":\"Send\",\"message\":\"Hi\",\"appPackage\":\"com.whatsapp\"}")
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.whatsapp", text.`package`)
        assertEquals("Hi", text.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun appIdentityInstallAndUpdate() {
        val b = bridge()
        assertEquals("com.prisalio", b.getApplicationPackageName())
        assertEquals(18, b.getAppVersion())
        // Replacing the signatures with one known two-byte value lets the expected string be
        // computed here. It is the SHA-1 of bytes 0x0a and 0x1b, written as lowercase two-digit
        // hex joined by colons.
        shadowOf(main.packageManager).getInternalMutablePackageInfo("com.prisalio").signatures = arrayOf(Signature("0a1b"))
        val digest = MessageDigest.getInstance("SHA-1").digest(byteArrayOf(0x0a, 0x1b))
        assertEquals(digest.joinToString(":") { "%02x".format(it) }, b.getApplicationSignature("SHA-1"))

        // The instant-app install prompt is shown from main, with a post-install intent aimed at
        // this package.
        b.requestAppInstall()
        val prompt = InstantApps.getLastInstallPrompt()
        assertEquals(main, prompt.activity)
        assertEquals("com.prisalio", prompt.postInstallIntent.`package`)

        // With no update reported, requestUpdate starts nothing even after the looper runs. Once
        // one is reported, it opens the store page for this package.
        b.requestUpdate()
        idle()
        assertNull(next)
        AppUpdateManager.setUpdateAvailable(main, true)
        b.requestUpdate()
        idle()
        assertEquals("market://details?id=com.prisalio", next.intent.dataString)
    }

    @Test
    fun deviceFactsAndScreenMetrics() {
        val b = bridge()
        // Each source the bridge reads is seeded first, so every getter can be compared with a
        // known value.
        shadowOf(main.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkCountryIso("in"); setNetworkOperatorName("Jio") }
        AppPreferences.deviceGpid = "gp-1"
        install("com.whatsapp")
        ShadowAdvertisingIdClient.setLimitAdTrackingEnabled(main, true)
        shadowOf(main.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Device names come straight from Build, so they are compared with Build's own fields.
        assertEquals(listOf(Build.DEVICE, Build.MANUFACTURER, Build.MODEL, "in", "Jio", "gp-1"), listOf(
            b.getDeviceCodeName(), b.getDeviceManufacturer(), b.getDeviceModelName(), b.getDeviceOperatorCountry(),
            b.getDeviceOperatorName(), b.getGpId()))
        assertTrue(b.isAppInstalled("com.whatsapp"))
        assertFalse(b.isAppInstalled("com.truecaller"))
        assertTrue(b.isLimitAdTrackingEnabled())
        assertTrue(b.isKeyboardLocked())
        // Width and height are the display metrics in pixels, and density is densityDpi.
        val metrics = main.resources.displayMetrics
        assertEquals(listOf(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi),
            listOf(b.getScreenWidth(), b.getScreenHeight(), b.getScreenDensity()))
        // Only a positive value is checked here.
        assertTrue(b.getStatusBarHeight() > 0)
    }

    @Test
    fun networkStateAndRetry() {
        val b = bridge()
        network(ConnectivityManager.TYPE_WIFI)
        // Wi-Fi counts as connected and as Wi-Fi, but not as mobile data.
        assertEquals(listOf(true, true, false), listOf(b.isNetworkConnected(), b.isWifiConnected(), b.isMobileDataConnected()))
        page.loadUrl("about:blank")
        // With a connection, retryConnection loads the PWA URL from AppPreferences over
        // about:blank.
        b.retryConnection()
        assertEquals(AppPreferences.getPwaUrl(), shadowOf(page).lastLoadedUrl)
        network(ConnectivityManager.TYPE_MOBILE)
        assertEquals(listOf(true, false, true), listOf(b.isNetworkConnected(), b.isWifiConnected(), b.isMobileDataConnected()))
        network(null)
        assertEquals(listOf(false, false, false), listOf(b.isNetworkConnected(), b.isWifiConnected(), b.isMobileDataConnected()))
        page.loadUrl("about:blank")
        // With no connection, nothing is loaded, so about:blank stays the last URL.
        b.retryConnection()
        assertEquals("about:blank", shadowOf(page).lastLoadedUrl)
    }

    @Test
    @Config(shadows = [PuneGeocoder::class])
    fun contactsAndLocation() {
        val b = bridge()
        // A single pick starts the phone-content picker with code 2001. A multiple pick uses 2002
        // and passes the limit as maxRecipientCount.
        b.getContact(false, 1, "onContact")
        next.run { assertEquals(2001, requestCode); assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, intent.type) }
        b.getContact(true, 5, "onContacts")
        next.run { assertEquals(2002, requestCode); assertEquals(5, intent.getIntExtra("maxRecipientCount", 0)) }
        // The static holds only the latest callback name, so the second call's name is the one
        // kept.
        assertEquals("onContacts", NativeBridge.contactCallback)

        // Without the permission, getLocation only requests coarse location.
        b.getLocation("onPlace")
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        // When a rationale is due, a dialog is shown and the page is answered at once with zero
        // coordinates. The answer is a javascript: URL calling window.Aragorn.<callback> with the
        // stringified JSON.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true)
        b.getLocation("onPlace")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("javascript:window.Aragorn.onPlace(JSON.stringify({\"lat\":0.0,\"lng\":0.0}))", shadowOf(page).lastLoadedUrl)

        // From here on the permission is granted, so the reply depends on whether a location is
        // known.
        shadowOf(main.application).grantPermissions(ACCESS_COARSE_LOCATION)
        b.getLocation("onNowhere") // no location known yet: the empty one
        assertEquals("javascript:window.Aragorn.onNowhere(JSON.stringify({\"lat\":0.0,\"lng\":0.0}))", shadowOf(page).lastLoadedUrl)
        // Once a GPS fix is known, the reply carries its lat and lng plus countryCode and locality
        // from PuneGeocoder, which ignores the coordinates.
        shadowOf(main.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps",
            Location("gps").apply { latitude = 18.5; longitude = 73.8 })
        b.getLocation("onPlace")
        assertEquals("javascript:window.Aragorn.onPlace(JSON.stringify({\"lat\":18.5,\"lng\":73.8,\"countryCode\":\"IN\"," +
            "\"locality\":\"Pune\"}))", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun notificationsInboxNewestFirstAndReadMarks() {
        val b = bridge()
        // Timestamps are stored out of order (1, 3, 2) so the listing proves newest-first sorting:
        // c, b, a.
        val stored = listOf(1L to "a", 3L to "c", 2L to "b").map { (t, id) ->
            Notification(id, NotificationType.POLL_NEW, NOTIFICATION_UNREAD, "/p/$id", "T", "M", t) }
        // Seeds the inbox as the Gson JSON held in the notifications preference that the bridge
        // parses.
        prefs.edit().putString("notifications", Gson().toJson(stored)).commit()
        val listed = Gson().fromJson(b.getNotifications(), Array<Notification>::class.java)
        assertEquals(listOf("c", "b", "a"), listed.map { it.id })
        assertEquals(3, b.getUnReadNotificationCount())
        // Marking one id lowers the unread count by one. Marking all leaves none, and every listed
        // status reads READ.
        b.markNotificationAsRead("b")
        assertEquals(2, b.getUnReadNotificationCount())
        b.markAllNotificationsAsRead()
        assertEquals(0, b.getUnReadNotificationCount())
        assertTrue(Gson().fromJson(b.getNotifications(), Array<Notification>::class.java).all { it.status == NOTIFICATION_READ })
    }

    @Test
    fun screensUrlsPopupCloseAndPhoneHint() {
        val b = bridge()
        // The arguments become the web_view_call_back, show_tool_bar and
        // close_web_view_on_back_pressed extras of a WebViewActivity started for result with code
        // 2003.
        b.launchWebViewScreen("https://pwa.example/terms", "back()", false, true)
        next.run {
            assertEquals(2003, requestCode)
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals("back()", intent.getStringExtra("web_view_call_back"))
            assertFalse(intent.getBooleanExtra("show_tool_bar", true))
            assertTrue(intent.getBooleanExtra("close_web_view_on_back_pressed", false))
        }
        // With true, the URL is handed to another app through ACTION_VIEW. With false, it loads in
        // the main page.
        b.openUrl("https://news.example/a", true)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        b.openUrl("https://pwa.example/p/9", false)
        assertEquals("https://pwa.example/p/9", shadowOf(page).lastLoadedUrl)
        // openPopup returns true and passes the parsed popup as the serializable "data" extra,
        // with its type 3 kept.
        assertTrue(b.openPopup("{\"type\":3,\"content\":\"<p>hi</p>\"}"))
        next.run {
            assertEquals(2310, requestCode)
            assertEquals(3, (intent.getSerializableExtra("data") as PrisalioPollMediaPopup).type)
        }
        // The phone number hint goes through an IntentSender request with code 2042.
        b.requestPhoneNumberHint()
        assertEquals(2042, shadowOf(main).lastIntentSenderRequest.requestCode)
        b.closeApplication()
        assertTrue(main.isFinishing)
    }

    @Test
    fun popupBridgeAnswersThePopupPage() {
        // The popup activity registers its own JsBridge under "BurnerBridge", which answers the
        // same identity queries as NativeBridge.
        val popup = Robolectric.buildActivity(ModalPopupActivity::class.java, Intent(app, ModalPopupActivity::class.java)
            .putExtra("data", PrisalioPollMediaPopup(3, "<p>hi</p>"))).setup().get()
        val js = shadowOf(popup.container).getJavascriptInterface("BurnerBridge") as JsBridge
        assertEquals(18, js.getAppVersion())
        assertEquals("com.prisalio", js.getApplicationPackageName())
        // The Wi-Fi and mobile answers follow the active network type that network() sets.
        network(ConnectivityManager.TYPE_WIFI)
        assertEquals(listOf(true, false), listOf(js.isWifiConnected(), js.isMobileDataConnected()))
        network(ConnectivityManager.TYPE_MOBILE)
        assertEquals(listOf(false, true), listOf(js.isWifiConnected(), js.isMobileDataConnected()))
        // Here retryConnection reloads the popup WebView rather than loading a URL.
        js.retryConnection()
        assertEquals(1, shadowOf(popup.container).reloadInvocations)
    }
}
