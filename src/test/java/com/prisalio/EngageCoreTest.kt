/*
 * Robolectric tests for the analytics session, the engagement core, the integration-verification
 * screen, range checks and advertising-id lookup. ServerBackedTest supplies ctx, prefs, server,
 * registered, idle and waitFor. The live session is read from AnalyticsHelper's singleton, while
 * constructing a fresh AnalyticsHelper reloads the session from preferences; that is how saving is
 * checked. Several tests move lastInteractionTime back past RemoteConfig's sessionTimeout to force
 * a new session without waiting. Task order is observed through a TaskListener that collects task
 * ids.
 */
package com.prisalio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.advertising.AdvertisingIdHelper
import app.analytics.AnalyticsHelper
import app.comparison.AbsoluteDateRange
import app.comparison.RangeChecker
import app.engage.attributes.ComparableAttribute
import app.engage.core.ActivityTracker
import app.engage.core.CoreStore
import app.engage.core.DataStore
import app.engage.core.LoadConfigurationTask
import app.engage.core.Logger
import app.engage.core.StorageHelper
import app.engage.core.config.RemoteConfig
import app.engage.core.module.Listener
import app.engage.core.module.SdkInstance
import app.engage.core.tasks.TaskListener
import app.engage.core.tasks.TaskManager
import app.analytics.payload.EventPayload
import app.verification.ResourceIds
import app.verification.StringIds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.moe.pushlibrary.MoEHelper
import com.moengage.integrationverifier.IntegrationVerificationActivity
import com.prisalio.activities.MainActivity
import host.gms.ShadowAdvertisingIdClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngageCoreTest : ServerBackedTest() {
    /**
     * A getter, so each use reads the current singleton.
     */
    private val analytics get() = AnalyticsHelper.getInstance(ctx)

    private fun source(vararg pairs: Pair<String, String>) = mapOf(*pairs)

    /**
     * Gives an empty map when the session has no source, so assertions can compare plain maps.
     */
    private fun sessionSource() = analytics.session.source?.pairs ?: emptyMap<String, String>()

    @Test
    fun sessionOfAnAppOpenIsSavedAndRestored() {
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://uat.pwa.example/poll/1?utm_source=sms"))).setup()
        val session = analytics.session
        assertEquals(source("utm_source" to "sms"), session.source.pairs)
        // A new helper reads the session back from preferences, so equal fields prove it was
        // saved.
        val restored = AnalyticsHelper(ctx).session
        assertEquals(listOf(session.sessionId, session.startTime, session.lastInteractionTime, session.source),
            listOf(restored.sessionId, restored.startTime, restored.lastInteractionTime, restored.source))
        // With corrupt stored JSON the helper yields no session instead of throwing.
        prefs.preferences.edit().putString("user_session", "{not json").commit()
        assertNull(AnalyticsHelper(ctx).session)
    }

    /**
     * Passes an unstarted activity carrying the intent to onAppOpen and returns the session id.
     * Callers compare ids to tell whether a session was kept or replaced.
     */
    private fun open(intent: Intent): String {
        analytics.onAppOpen(Robolectric.buildActivity(Activity::class.java, intent).get())
        return analytics.session.sessionId
    }

    @Test
    fun appOpenSourceFromUriElseExtrasNewSessionOnChangeOrExpiry() {
        // The URI's only parameter is not a source key, so the source falls back to the utm_source
        // extra.
        val first = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://x/?ref=1")).putExtra("utm_source", "push"))
        assertEquals(source("utm_source" to "push"), sessionSource())
        // An open with no source, or with the same source as before, keeps the current session.
        assertEquals(first, open(Intent()))
        assertEquals(first, open(Intent().putExtra("utm_source", "push")))
        // A source in the URI wins over the extras, and a changed source starts a new session.
        val second = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://x/?utm_source=sms")).putExtra("utm_source", "push"))
        assertNotEquals(first, second)
        assertEquals(source("utm_source" to "sms"), sessionSource())
        // Moving the last interaction one second past the timeout makes even a source-less open
        // start a new session.
        analytics.session.lastInteractionTime -= RemoteConfig.getInstance().sessionTimeout + 1000
        assertNotEquals(second, open(Intent()))
    }

    @Test
    fun notificationClickSourceFromItsUrlsThenActionExtras() {
        // Sends a notification click with the given string extras and returns the source it left
        // on the session.
        fun click(vararg extras: Pair<String, String>): Map<String, String> {
            analytics.onNotificationClicked(ctx, Bundle().apply { extras.forEach { putString(it.first, it.second) } }, false)
            return sessionSource()
        }
        // When both URL keys are present, moe_webUrl is read before gcm_webUrl.
        assertEquals(source("utm_source" to "a"), click("moe_webUrl" to "https://x/?utm_source=a", "gcm_webUrl" to "https://x/?utm_source=b"))
        assertEquals(source("utm_source" to "b"), click("gcm_webUrl" to "https://x/?utm_source=b"))
        // Without URL keys, the uri inside action_payload is used.
        assertEquals(source("utm_source" to "c"), click("action_payload" to """{"uri":"https://x/?utm_source=c"}"""))
        // With the navigation action tag, the payload's own extras give the source, and the
        // top-level utm_source extra is ignored.
        assertEquals(source("utm_medium" to "d"),
            click("action_payload" to """{"action_tag":"m_nav","extras":{"utm_medium":"d"}}""", "utm_source" to "e"))
    }

    @Test
    fun backgroundEventExtendsTheSessionOrRestartsAnExpiredOne() {
        val moe = MoEHelper.getInstance(ctx)
        val session = analytics.session
        // This puts the last interaction one minute short of expiry, so the next event should
        // extend the same session.
        session.lastInteractionTime = System.currentTimeMillis() - RemoteConfig.getInstance().sessionTimeout + 60_000
        moe.trackEvent("POLL_VOTED", EventPayload())
        assertEquals(session, analytics.session)
        assertTrue(session.lastInteractionTime > System.currentTimeMillis() - 5000)
        // Past expiry, the background event starts a new session flagged as background-initiated.
        session.lastInteractionTime -= RemoteConfig.getInstance().sessionTimeout + 1000
        moe.trackEvent("POLL_VOTED", EventPayload())
        assertNotEquals(session.sessionId, analytics.session.sessionId)
        assertTrue(analytics.session.isBackgroundInitiated)
    }

    @Test
    fun loadConfigurationRestoresSavedSettings() {
        // Seeds what LoadConfigurationTask reads from disk. Logger is switched off first, so any
        // switch back on can only come from enable_logs.
        prefs.preferences.edit().putString("remote_configuration", """{"source_keys":["campaign"],"session_timeout":5000}""")
            .putStringSet("sent_activity_list", setOf("MainActivity")).putBoolean("enable_logs", true).commit()
        Logger.enabled = false
        CoreStore.getInstance(ctx).execute(LoadConfigurationTask(ctx))
        assertEquals(setOf("campaign"), RemoteConfig.getInstance().sourceKeys)
        assertEquals(5000L, RemoteConfig.getInstance().sessionTimeout)
        assertEquals(setOf("MainActivity"), ActivityTracker.getInstance().sentActivities)
        assertTrue(Logger.enabled)
        // Resets the shared flag so later tests start with logging off.
        Logger.enabled = false
    }

    @Test
    fun logoutWipesDataStartsASessionAsksTokenAndRegisters() {
        // The listener runs during logout. Seeing the attribute proves it runs before the data
        // store is wiped.
        var seen: JSONObject? = null
        SdkInstance.getInstance().listener = Listener { seen = DataStore.getInstance(it).userAttributes }
        MoEHelper.getInstance(ctx).setUserAttribute("name", "Ann")
        // A file inside the storage folder, which logout must delete together with the folder.
        val folder = File(StorageHelper(ctx).path).apply { mkdirs(); File(this, "cache").writeText("x") }
        val session = analytics.session.sessionId
        prefs.token = "tok-L"
        MoEHelper.getInstance(ctx).logoutUser()
        assertEquals("Ann", seen!!.getString("name"))
        assertEquals(0, DataStore.getInstance(ctx).userAttributes.length())
        assertFalse(folder.exists())
        assertNotEquals(session, analytics.session.sessionId)
        // The registration with the old token reaches the server. Afterwards a new token is
        // requested, so the stored one changes.
        waitFor { "tok-L" in server.devices() }
        idle()
        assertNotEquals("tok-L", prefs.token)
    }

    @Test
    fun logoutRegistersNotWhileARegistrationRuns() {
        val tags = mutableListOf<String>()
        TaskManager.getInstance().addListener(TaskListener { id, _ -> tags += id })
        val manager = CoreStore.getInstance(ctx).deviceAddManager
        // Marks a registration as running, so logout must not queue another.
        manager.inProgress = true
        MoEHelper.getInstance(ctx).logoutUser()
        // Tasks run in order: a registration started by the logout would end before this one.
        CoreStore.getInstance(ctx).enqueue(LoadConfigurationTask(ctx))
        waitFor { idle(); "LOAD_CONFIGURATION_FROM_DISK" in tags }
        manager.inProgress = false
        // Only the logout and load tasks ran, so no registration task came between them.
        assertEquals(listOf("LOGOUT_TASK", "LOAD_CONFIGURATION_FROM_DISK"), tags)
    }

    /**
     * Clicks a button, then idles until the progress dialog closes, which means the task result
     * has reached the screen.
     */
    private fun tap(screen: IntegrationVerificationActivity, button: Int) {
        screen.findViewById<View>(button).performClick()
        waitFor { idle(); !screen.progressDialog.isShowing }
    }

    /**
     * Checks which button is now offered and which message is shown.
     */
    private fun assertShows(screen: IntegrationVerificationActivity, button: Int, message: Int) {
        assertEquals(View.VISIBLE, screen.findViewById<View>(button).visibility)
        assertEquals(ctx.getString(message), screen.findViewById<TextView>(ResourceIds.message).text.toString())
    }

    @Test
    fun verificationScreenRegistersAndUnregistersTheDevice() {
        prefs.token = "tok-V"
        prefs.setDeviceRegistered(false)
        // The controller is kept so the screen can be destroyed at the end.
        val opened = Robolectric.buildActivity(IntegrationVerificationActivity::class.java).setup()
        val screen = opened.get()
        tap(screen, ResourceIds.moeRegisterButton)
        assertShows(screen, ResourceIds.moeUnregisterButton, StringIds.moe_message_to_unregister)
        assertEquals(View.GONE, screen.findViewById<View>(ResourceIds.moeRegisterButton).visibility)
        assertTrue("tok-V" in server.devices() && registered)
        // A successful registration stores its time, so the value is above the default of zero.
        assertTrue(prefs.preferences.getLong("verfication_registration_time", 0) > 0)
        tap(screen, ResourceIds.moeUnregisterButton)
        assertShows(screen, ResourceIds.moeRegisterButton, StringIds.moe_message_to_register)
        assertFalse("tok-V" in server.devices() || registered)
        opened.destroy() // the closed screen's presenter hears no more task results
        assertFalse(screen.presenter in TaskManager.getInstance().listeners)
    }

    @Test
    fun verificationKeepsTheButtonOnErrorOrNoAnswer() {
        // The server does not know this token, so unregistering fails and the screen keeps its
        // unregister button.
        prefs.token = "tok-unknown"
        prefs.setDeviceRegistered(true)
        val screen = Robolectric.buildActivity(IntegrationVerificationActivity::class.java).setup().get()
        tap(screen, ResourceIds.moeUnregisterButton)
        assertShows(screen, ResourceIds.moeUnregisterButton, StringIds.moe_message_to_unregister)
        assertTrue(registered)
        prefs.setDeviceRegistered(false)
        val fresh = Robolectric.buildActivity(IntegrationVerificationActivity::class.java).setup().get()
        // With the server stopped, registration gets no answer and the register button stays.
        server.stop()
        tap(fresh, ResourceIds.moeRegisterButton)
        assertShows(fresh, ResourceIds.moeRegisterButton, StringIds.moe_message_to_register)
        assertFalse(registered)
    }

    @Test
    fun rangeLowerBoundInclusiveUpperExclusive() {
        // Wraps a number or timestamp in an attribute with fixed name and type strings.
        fun value(v: Any) = ComparableAttribute(v, "n", "t")
        val checker = RangeChecker<ComparableAttribute>()
        // In the range [5, 10), 5 is in and 10 is out. The value 9.9 shows that doubles compare
        // against ints.
        assertEquals(listOf(false, true, true, false), listOf(4, 5, 9.9, 10).map { checker.isInRange(value(it), value(5), value(10)) })
        val day = 86_400_000L
        val start = 1_700_000_000_000L
        val dates = AbsoluteDateRange<ComparableAttribute>()
        // Expected true from start up to, but not including, start plus one day. For example,
        // start minus 1000 ms gives false, start + day - 1000 gives true, and start + day gives
        // false.
        assertEquals(listOf(false, true, true, false),
            listOf(start - 1000, start, start + day - 1000, start + day).map { dates.isAbsoluteExpired(value(it), value(start)) })
    }

    @Test
    fun advertisingIdFromPlayServicesNullWhenTrackingIsLimited() {
        val ids = mutableListOf<String?>()
        // The first lookup gets the shadow's default id. After limit-ad-tracking is switched on,
        // the callback receives null.
        AdvertisingIdHelper.fetchAdvertisingId(ctx) { ids += it }
        ShadowAdvertisingIdClient.setLimitAdTrackingEnabled(ctx, true)
        AdvertisingIdHelper.fetchAdvertisingId(ctx) { ids += it }
        assertEquals(listOf(AdvertisingIdClient.getAdvertisingIdInfo(ctx).id, null), ids)
    }
}
