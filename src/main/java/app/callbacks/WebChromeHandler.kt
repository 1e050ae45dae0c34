/*
 * Declares hooks mirroring WebView events: page start and finish tagged with an integer page key,
 * history updates, URL overrides and the JavaScript alert, confirm and prompt dialogs. The dialog
 * hooks return a nullable Boolean, while shouldOverrideUrl must give a definite answer.
 */
package app.callbacks

import android.graphics.Bitmap
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView

interface WebChromeHandler {
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?, pageKey: Int)

    fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean?

    fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean?

    fun onPageFinished(view: WebView?, url: String?, pageKey: Int)

    fun onUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean)

    fun shouldOverrideUrl(view: WebView?, request: WebResourceRequest?): Boolean

    fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean?
}
