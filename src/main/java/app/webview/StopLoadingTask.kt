/*
 * Runnable that stops the controller's WebView from loading its page.
 */
package app.webview

internal class StopLoadingTask(private val controller: WebViewController) : Runnable {
    override fun run() {
        controller.webView.stopLoading()
    }
}
