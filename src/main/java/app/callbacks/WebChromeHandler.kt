package app.callbacks

import android.graphics.Bitmap
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView

interface WebChromeHandler {
    fun onReceivedIcon(view: WebView?, url: String?, icon: Bitmap?, progress: Int)

    fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean?

    fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean?

    fun onProgressChanged(view: WebView?, url: String?, progress: Int)

    fun onFocusChanged(view: WebView?, url: String?, hasFocus: Boolean)

    fun shouldOverrideUrl(view: WebView?, request: WebResourceRequest?): Boolean

    fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean?
}
