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

    fun onCloseRequested()

    fun onNavigate(pollId: String?)

    fun onShowPollPopup(prisalioPollMediaPopup: PrisalioPollMediaPopup?)

    fun onShowDialog(title: String?, message: String?, negativeVisible: Boolean, positiveVisible: Boolean)
}
