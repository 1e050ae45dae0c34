/*
 * Exercises the push messaging service and the SMS retriever receiver against the engagement
 * server that ServerBackedTest starts. deliver() builds the service and feeds it one start command
 * carrying a Firebase action and string extras, so a push or token arrives as the platform would
 * send it. push() and newToken() fill in the payload keys the service reads. Inbox checks parse
 * the notifications preference back with Gson. The SMS tests send the retriever broadcast, idle so
 * the receiver runs, and watch the main WebView's last loaded URL. The receiver answers through a
 * static bridge that is null after each broadcast it handles.
 */
package com.prisalio

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import app.analytics.AnalyticsHelper
import app.engage.core.DataStore
import app.engage.core.DeviceRequest
import app.engage.server.EngageServer
import app.notifications.NotificationStatus.NOTIFICATION_UNREAD
import app.notifications.NotificationType
import app.notifications.NotificationType.OTHERS
import app.security.AppPreferences
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.Gson
import com.prisalio.activities.MainActivity
import com.prisalio.dto.Notification
import com.prisalio.services.PrisalioPushMessagingService
import com.prisalio.services.SmsBroadcastReceiverService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushAndSmsTest : ServerBackedTest() {
    private fun deliver(action: String, vararg extras: Pair<String, String?>) {
        // A null value is put under its key as null, which is how a payload without a deep link or
        // web URL is modeled.
        val bundle = Bundle().apply { extras.forEach { putString(it.first, it.second) } }
        // create() followed by one startCommand runs the service's start handling exactly once per
        // delivery.
        Robolectric.buildService(PrisalioPushMessagingService::class.java, Intent(action).putExtras(bundle))
            .create().startCommand(0, 1)
    }

    /**
     * The defaults give a complete engagement-SDK payload with a deep link, and each test varies
     * one of from, link or webUrl.
     */
    private fun push(body: String, id: String, from: String = "moengage", link: String? = "/poll/1", webUrl: String? = null) =
        deliver("com.google.firebase.MESSAGING_EVENT", "push_from" to from, "gcm_title" to "Poll",
            "gcm_alert" to body, "deep_link_url" to link, "google.message_id" to id, "moe_webUrl" to webUrl)

    private fun newToken(token: String) = deliver("com.google.firebase.messaging.NEW_TOKEN", "token" to token)

    /**
     * The "[]" fallback makes an empty inbox parse to an empty list.
     */
    private fun inbox() = Gson().fromJson(AppPreferences.sharedPreferences.getString("notifications", "[]"),
        Array<Notification>::class.java).toList()

    @Test
    fun engagementPushIsStoredAndShownOthersAreNot() {
        val analytics = AnalyticsHelper.getInstance(ctx)
        // Creates the running session whose source the tapped push later sets.
        analytics.createSession(ctx, null, false)
        // Each push differs in one key: m1 is complete, m2 comes from another sender, and m3 has
        // no deep link. The timestamp is read from the stored entry because it is set on arrival.
        push("New poll for you", "m1", webUrl = "https://pwa.example/poll/1?utm_source=push&utm_campaign=winter")
        push("New poll for you", "m2", from = "other")
        push("New poll for you", "m3", link = null)
        assertEquals(listOf(Notification("m1", NotificationType.POLL_NEW, NOTIFICATION_UNREAD, "/poll/1", "Poll",
            "New poll for you", inbox()[0].timestamp)), inbox())
        // m3 is shown by the engagement SDK but, lacking its deep link, not stored.
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        // The two shown are m1 and m3. m2 is neither stored nor shown.
        assertEquals(2, shown.size)

        // Tapped as the host does: the content intent starts MainActivity at the deep link, and the payload's
        // moe_webUrl becomes the running session's source.
        shown.first { shadowOf(it.contentIntent).savedIntent.getStringExtra("deep_link_url") != null }.contentIntent.send()
        // The activity is built from the very intent that sending the content intent started.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(ctx).nextStartedActivity).setup().get()
        assertEquals("https://pwa.example/poll/1", shadowOf(main.findViewById<WebView>(R.id.componentWebContainer)).lastLoadedUrl)
        // Only the query's key-value pairs of moe_webUrl become the session source.
        assertEquals(mapOf("utm_source" to "push", "utm_campaign" to "winter"), analytics.session.source.pairs)
    }

    @Test
    fun pushTypeFromAnyMapEntryIgnoringCaseAndInboxCappedNewestFirst() {
        // Twenty older entries, with timestamps 1 to 20, fill the inbox before two pushes arrive.
        val old = (1..20).map { Notification("o$it", OTHERS, NOTIFICATION_UNREAD, "/", "t", "b", it.toLong()) }
        AppPreferences.sharedPreferences.edit().putString("notifications", Gson().toJson(old)).commit()
        push("your poll IS trending", "m1")
        push("Hello", "m2")
        val inbox = inbox()
        // The inbox keeps 20 entries: the two new ones, then the old ones newest first down to o3,
        // so o1 and o2, the oldest, were dropped.
        assertEquals(listOf("m2", "m1") + (20 downTo 3).map { "o$it" }, inbox.map { it.id })
        // The type is read from the payload text regardless of case: "IS trending" gives
        // POLL_TRENDING, and "Hello" matches nothing and gives OTHERS.
        assertEquals(listOf(OTHERS, NotificationType.POLL_TRENDING), inbox.take(2).map { it.type })
    }

    @Test
    fun newTokenIsTrackedSavedAndRegistered() {
        val analytics = AnalyticsHelper.getInstance(ctx)
        analytics.session = null
        newToken("tok-1")
        // TOKEN_EVENT is an interactive event in the background: with no session it starts one.
        assertNotNull(analytics.session)
        // The token event also sets the moe_p_reg attribute to "App".
        assertEquals("App", DataStore.getInstance(ctx).userAttributes.getString("moe_p_reg"))
        assertEquals("tok-1", prefs.token)
        // Registration runs off the test thread, so this polls until the server holds the token
        // and the device is flagged registered.
        waitFor { "tok-1" in server.devices() && registered }
    }

    @Test
    fun sameTokenOnRegisteredDeviceChangesNothingChangedOneRegisters() {
        val other = EngageServer.start()
        try {
            // This is the token registered at start-up, read back from the preferences.
            val token = prefs.token
            // Pointing the SDK at a second, empty server and clearing attributes and session makes
            // any work caused by the repeated token visible.
            prefs.preferences.edit().putString(DeviceRequest.KEY_SERVER_URL, other.url()).commit()
            DataStore.getInstance(ctx).clear()
            AnalyticsHelper.getInstance(ctx).session = null
            // The unchanged token creates no session and sets no attribute.
            newToken(token)
            assertNull(AnalyticsHelper.getInstance(ctx).session)
            assertEquals(0, DataStore.getInstance(ctx).userAttributes.length())
            // Registrations run in order: once the changed token is registered, one for the same token would be too.
            newToken("tok-2")
            waitFor { "tok-2" in other.devices() }
            // Only tok-2 reached the second server, so the repeated token sent no registration.
            assertEquals(setOf("tok-2"), other.devices())
        } finally {
            other.stop()
        }
    }

    /**
     * The status travels as a Status parcel under EXTRA_STATUS, and idling lets the receiver run.
     */
    private fun sms(message: String?, status: Int = CommonStatusCodes.SUCCESS) {
        ctx.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
        idle()
    }

    /**
     * Building MainActivity is what installs the receiver's static bridge to its page.
     */
    private fun mainWebView() = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .findViewById<WebView>(R.id.componentWebContainer))

    @Test
    fun otpFromSmsGoesToThePage() {
        val webView = mainWebView()
        sms("Your Prisalio code is 123456")
        // The code reaches the page as a javascript: call of OTPFeeder with the code in single
        // quotes.
        assertEquals("javascript:window.Aragorn.OTPFeeder('123456')", webView.lastLoadedUrl)
        assertNull(SmsBroadcastReceiverService.webViewBridge)
    }

    @Test
    fun otpIsTheFirstRunOfConfiguredLengthTimeoutClearsTheBridge() {
        val webView = mainWebView()
        val bridge = SmsBroadcastReceiverService.webViewBridge
        val page = webView.lastLoadedUrl
        // A timeout clears the bridge, so the SMS that follows reaches no page and the last URL
        // stays unchanged.
        sms(null, CommonStatusCodes.TIMEOUT)
        assertNull(SmsBroadcastReceiverService.webViewBridge)
        sms("Code 654321")
        assertEquals(page, webView.lastLoadedUrl)
        // The bridge is put back by hand before each further SMS because every handled message
        // clears it.
        SmsBroadcastReceiverService.webViewBridge = bridge
        // sms_otp_length is 6 in the remote-config defaults.
        sms("Ref 4821: your code is 6543210")
        // In "6543210", the first six digits are taken, and "4821" is too short to count.
        assertEquals("javascript:window.Aragorn.OTPFeeder('654321')", webView.lastLoadedUrl)
        SmsBroadcastReceiverService.webViewBridge = bridge
        sms("No code here, ref 4821") // nothing is fed to the page
        assertEquals("javascript:window.Aragorn.OTPFeeder('654321')", webView.lastLoadedUrl)
        assertNull(SmsBroadcastReceiverService.webViewBridge)
    }
}
