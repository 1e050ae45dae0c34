/*
 * Before Robolectric creates each test's Application, this lets the previous test's engagement
 * task queue drain, then nulls every static singleton and callback of the app and its SDKs. Each
 * later getInstance call then builds anew around the new Application. Last, it empties
 * FileProvider's cache of authority roots.
 */
package com.prisalio

import app.analytics.AnalyticsHelper
import app.engage.core.ActivityTracker
import app.engage.core.CoreStore
import app.engage.core.DataStore
import app.engage.core.PrefsHelper
import app.engage.core.config.RemoteConfig
import app.engage.core.module.SdkInstance
import app.engage.core.task.BaseTask
import app.engage.core.task.TaskResult
import app.engage.core.tasks.TaskManager
import app.jsbridge.NativeBridge
import app.push.TokenHandler
import app.webview.bridge.FileChooserChromeClient
import androidx.core.content.FileProvider
import com.moe.pushlibrary.MoEHelper
import com.prisalio.activities.ProgressActivity
import com.prisalio.services.SmsBroadcastReceiverService
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Robolectric keeps the app's statics from test to test: each test's Application must start with no singleton
 * that still holds the previous test's context. Registered in META-INF/services; runs before the Application.
 */
class ResetSingletons : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // A task still queued for the previous test would rebuild a singleton around that test's context.
        CoreStore.instance?.let { store ->
            val drained = CountDownLatch(1)
            // A non-persistent task that only counts the latch down. Queued after whatever is
            // pending, its running shows those tasks have finished.
            store.enqueue(object : BaseTask(store.context) {
                override fun execute(): TaskResult? = null.also { drained.countDown() }
                override fun isPersistent() = false
                override fun getTag() = "DRAIN"
            })
            // The wait lasts at most ten seconds and its result is ignored, so a stuck queue
            // delays setup but does not fail it.
            drained.await(10, TimeUnit.SECONDS)
        }
        // Nulling only after the drain keeps a late task from rebuilding one of these from the old
        // context.
        CoreStore.instance = null; PrefsHelper.instance = null; DataStore.instance = null
        AnalyticsHelper.instance = null; TokenHandler.instance = null; TaskManager.instance = null
        RemoteConfig.instance = null; ActivityTracker.instance = null; SdkInstance.instance = null
        MoEHelper.instance = null; MoEHelper.resetStartedActivities()
        PrisalioApplication.printerController = null; SmsBroadcastReceiverService.webViewBridge = null
        NativeBridge.contactCallback = null; NativeBridge.locationCallback = null
        FileChooserChromeClient.filePathCallback = null; FileChooserChromeClient.singleFileCallback = null
        FileChooserChromeClient.photoFile = null
        ProgressActivity.instance = null; ProgressActivity.onReadyCallback = null
        // FileProvider keeps each authority's roots, which lie in the previous test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
