/*
 * Robolectric tests of app start-up. One launches MainActivity from the launcher intent and checks
 * that the WebView loaded the configured web-app URL with the bridge attached. The other runs
 * PrisalioApplication's service start twice, first logged out and then with a stored token and
 * profile. It waits for asynchronous Firebase results through await, so its steps must stay in
 * order.
 */
package com.prisalio

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import app.engage.core.PrefsHelper
import app.security.AppPreferences
import app.security.CipherUtils
import app.security.HashUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.prisalio.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherLoadsTheWebAppWithItsBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.componentWebContainer))
        assertEquals(AppPreferences.getPwaUrl(), webView.lastLoadedUrl)
        assertNotNull(webView.getJavascriptInterface("EinsteinRosenBridge"))
    }

    /** First start logged out, then a start with a stored token and profile. */
    @Test
    fun startSignsInRecordsTheInstallAndSetsIdsReportsAndPushToken() {
        val app = RuntimeEnvironment.getApplication() as PrisalioApplication
        val prefs = AppPreferences.sharedPreferences
        val analytics = FirebaseAnalytics.getInstance(app)
        // The user id is set asynchronously. When logged out it is the encrypted device id.
        await { analytics.userId != null }
        assertEquals(CipherUtils.encrypt(app, AppPreferences.deviceGpid!!), analytics.userId)
        assertEquals("https://pwa.example", AppPreferences.getPwaUrl()) // remote-config defaults
        assertEquals(18, AppPreferences.appVersion) // UPDATE reported
        assertTrue(prefs.getBoolean("app_first_launch", true))
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result.token, PrefsHelper.getInstance(app).token)

        // commit() writes synchronously, so the login data is stored before initServices runs
        // again.
        prefs.edit().putString("user_auth_fb_token", "tok").putBoolean("user_logged_in", true)
            .putString("user_profile_data", """{"guid":"g-1"}""").commit()
        app.initServices()
        await { FirebaseFirestore.getInstance().get("installs", AppPreferences.deviceGpid!!) != null }
        val install = FirebaseFirestore.getInstance().get("installs", AppPreferences.deviceGpid!!)
        assertEquals("g-1", install["uid"])
        assertTrue((install["seen"] as String).toLong() > 0)
        assertEquals(HashUtils.sha1Hex("g-1"), analytics.userId)
        assertFalse(prefs.getBoolean("app_first_launch", true)) // INSTALL reported
    }

    /**
     * Sleeps 10 ms and always returns true, so it can end the loop condition in await and pause
     * only when the earlier checks pass.
     */
    private fun sleep() = Thread.sleep(10) == Unit

    /**
     * Idles the main looper at least once, then repeats every 10 ms until done() holds or 5000 ms
     * pass. The final assertion fails the test on timeout.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        do shadowOf(Looper.getMainLooper()).idle() while (!done() && System.currentTimeMillis() < end && sleep())
        assertTrue(done())
    }
}
