/*
 * Broadcast receiver that, on each broadcast, looks up the active network's type and compares the
 * intent action with CONNECTIVITY_ACTION; none of the branches holds any statements.
 */
package com.prisalio.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        // A null context throws NullPointerException here before anything else runs.
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Network state changes are currently not acted upon
        val activeNetwork = cm.activeNetworkInfo
        if (activeNetwork != null) {
            if (activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
            } else if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
            }
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
        }
    }
}
