/*
 * Exposes a small native API to page JavaScript. Retry and resize calls go to the ResizeCallbacks,
 * while package name and connection queries are answered from the activity. Script calls arrive on
 * a WebView background thread, not the main thread, so the callbacks must cope with that.
 */
package app.jsbridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.webkit.JavascriptInterface
import androidx.annotation.RequiresApi
import app.base.BaseActivity
import app.callbacks.ResizeCallbacks

@RequiresApi(17)
class JsBridge(
    val activity: BaseActivity,
    val callbacks: ResizeCallbacks
) {
    @JavascriptInterface
    fun retryConnection() {
        callbacks.onRetryConnection()
    }

    @JavascriptInterface
    fun getAppVersion(): Int {
        return 18
    }

    @JavascriptInterface
    fun resize(height: Float) {
        callbacks.onResize(height)
    }

    @JavascriptInterface
    fun getApplicationPackageName(): String? {
        return activity.packageName
    }

    @JavascriptInterface
    fun isWifiConnected(): Boolean {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // Returns false when there is no active network or it is not connected; Wi-Fi and WiMAX
        // both count as Wi-Fi here.
        return activeNetwork != null && activeNetwork.isConnected && (activeNetwork.type == ConnectivityManager.TYPE_WIFI || activeNetwork.type == ConnectivityManager.TYPE_WIMAX)
    }

    @JavascriptInterface
    fun isMobileDataConnected(): Boolean {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected && activeNetwork.type == ConnectivityManager.TYPE_MOBILE
    }
}
