/*
 * Classifies the current connection from ConnectivityManager's active network info; resolve
 * returns only OFFLINE, WIFI, MOBILE or UNKNOWN.
 */
package app.security

import android.content.Context
import android.net.ConnectivityManager

enum class NetworkType {
    UNKNOWN, OFFLINE, WIFI, MOBILE, MOBILE_2G, MOBILE_3G, MOBILE_4G;

    companion object {
        fun resolve(context: Context): NetworkType {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val activeNetwork = connectivityManager.activeNetworkInfo
            // Having no active network and having an active but unconnected network both count as
            // OFFLINE.
            if (activeNetwork != null) {
                return if (activeNetwork.isConnected) {
                    // Connected types other than Wi-Fi or mobile, such as Ethernet, fall through
                    // to UNKNOWN.
                    if (activeNetwork.type == ConnectivityManager.TYPE_WIFI)
                        WIFI
                    else if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE)
                        MOBILE
                    else
                        UNKNOWN
                } else {
                    OFFLINE
                }
            } else {
                return OFFLINE
            }
        }
    }
}
