package com.prisalio

import app.analytics.AnalyticsHelper
import app.engage.core.ActivityTracker
import app.engage.core.CoreStore
import app.engage.core.DataStore
import app.engage.core.PrefsHelper
import app.engage.core.config.RemoteConfig
import app.engage.core.module.SdkInstance
import app.engage.core.tasks.TaskManager
import app.jsbridge.NativeBridge
import app.push.TokenHandler
import app.webview.bridge.FileChooserChromeClient
import com.moe.pushlibrary.MoEHelper
import com.prisalio.activities.ProgressActivity
import com.prisalio.services.SmsBroadcastReceiverService
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps the app's statics from test to test: each test's Application must start with no singleton
 * that still holds the previous test's context. Registered in META-INF/services; runs before the Application.
 */
class ResetSingletons : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        CoreStore.instance = null; PrefsHelper.instance = null; DataStore.instance = null
        AnalyticsHelper.instance = null; TokenHandler.instance = null; TaskManager.instance = null
        RemoteConfig.instance = null; ActivityTracker.instance = null; SdkInstance.instance = null
        MoEHelper.instance = null; MoEHelper.resetStartedActivities()
        PrisalioApplication.sessionStore = null; SmsBroadcastReceiverService.webViewBridge = null
        NativeBridge.contactCallback = null; NativeBridge.locationCallback = null
        FileChooserChromeClient.filePathCallback = null; FileChooserChromeClient.singleFileCallback = null
        FileChooserChromeClient.photoFile = null
        ProgressActivity.instance = null; ProgressActivity.onReadyCallback = null
    }
}
