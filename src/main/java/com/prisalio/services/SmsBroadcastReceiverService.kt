/*
 * Receives SMS Retriever broadcasts and passes the OTP found in the message to a web page by
 * running a JavaScript call through the static webViewBridge. The bridge reference is cleared
 * after success or timeout, so each assignment serves at most one message; other status codes
 * leave it set.
 */
package com.prisalio.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import app.security.AppPreferences
import app.webview.bridge.BridgeWebView
import java.util.regex.Pattern

class SmsBroadcastReceiverService : BroadcastReceiver() {

    companion object {
        /**
         * Internal variable to hold reference to webview:javascript-bridge
         */
        @JvmField
        var webViewBridge: BridgeWebView? = null
    }

    override fun onReceive(context: Context?, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            // Throws NullPointerException if the broadcast carries no extras.
            val bundles = intent.extras!!
            val retrievedStatus: Status? = bundles.get(SmsRetriever.EXTRA_STATUS) as Status?

            when (retrievedStatus?.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val message = bundles[SmsRetriever.EXTRA_SMS_MESSAGE] as String?
                    val otp = message?.let { extractOTP(it, AppPreferences.remoteConfig.getValue("sms_otp_length").asString()) }
                    if (otp != null) webViewBridge?.loadPage("javascript:window.Aragorn.OTPFeeder('" +
                            "${otp}" + "'" + ")", 1)
                    webViewBridge = null
                }
                CommonStatusCodes.TIMEOUT -> {
                    webViewBridge = null
                }
                else -> {}
            }
        }
    }

    /**
     * Returns the first run of [otpLength] digits in [content], or null if there is none
     */
    private fun extractOTP(content: String, otpLength: String): String? {
        // The empty alternative lets a match start anywhere, so with length 6, "Code 1234567"
        // yields "123456".
        val matcher = Pattern.compile("(|^)\\d{" + otpLength.toInt() + "}").matcher(content)
        return if (matcher.find()) matcher.group(0) else null
    }
}
