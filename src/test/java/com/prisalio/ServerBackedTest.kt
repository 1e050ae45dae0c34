/*
 * Starts a fresh engagement server for each test and writes its URL into the SDK's preferences. It
 * waits for the device-add work to finish before the test and again before stopping the server.
 * waitFor polls every 20 ms and fails after five seconds.
 */
package com.prisalio

import android.os.Looper
import app.engage.core.CoreStore
import app.engage.core.DeviceRequest
import app.engage.core.PrefsHelper
import app.engage.server.EngageServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tests that talk to the engagement server stand-in; the app's own start-up registration is done before each test. */
abstract class ServerBackedTest {
    protected val ctx = RuntimeEnvironment.getApplication()
    protected val prefs = PrefsHelper.getInstance(ctx)
    protected val registered get() = prefs.preferences.getBoolean(PrefsHelper.KEY_DEVICE_REGISTERED, false)
    protected lateinit var server: EngageServer

    @Before
    fun startServer() {
        server = EngageServer.start()
        prefs.preferences.edit().putString(DeviceRequest.KEY_SERVER_URL, server.url()).commit()
        settle()
    }

    @After
    fun stopServer() {
        // Settling first keeps a registration still in progress from meeting a stopped server.
        settle()
        server.stop()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun settle() {
        idle()
        // Idling first runs posted work before the device-add flag is polled.
        waitFor { !CoreStore.getInstance(ctx).deviceAddManager.inProgress }
    }

    protected fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
