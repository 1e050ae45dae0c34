package com.prisalio

import android.content.Intent
import android.webkit.WebView
import app.security.AppPreferences
import com.prisalio.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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

    @Test
    fun secondTestSeesFreshSingletons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.application, app.engage.core.CoreStore.getInstance(activity).context)
    }
}
