/*
 * Declares actions web content can ask of the host: a screenshot for a poll, navigation, a poll
 * popup, launching another web screen, logout, retry and closing.
 */
package app.callbacks

import com.prisalio.dto.PrisalioPollMediaPopup

/**
 * Callbacks from the web content hosted in a WebView
 */
interface WebViewCallbacks {
    /**
     * Capture a screen shot for image generation
     */
    fun captureScreenshot(pollId: String?)

    fun closeActivity()

    fun onLogout()

    fun onRetryConnection()

    fun onNavigate(url: String?)

    fun onShowPollPopup(prisalioPollMediaPopup: PrisalioPollMediaPopup?)

    fun onLaunchWebScreen(url: String?, callback: String?, showToolBar: Boolean, closeOnBackPressed: Boolean)
}
