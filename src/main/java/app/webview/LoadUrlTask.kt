/*
 * Runnable that loads the given URL into the controller's WebView.
 */
package app.webview

internal class LoadUrlTask(private val controller: WebViewController, private val url: String) :
    Runnable {
    override fun run() {
        controller.webView.loadUrl(url)
    }
}
