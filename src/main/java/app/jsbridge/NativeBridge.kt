/*
 * Exposes native Android features to JavaScript running in a WebView: analytics and engagement
 * events, the user profile and auth token, device, screen and network facts, stored notifications,
 * sharing, and update and install prompts. Simple queries return their value straight to the
 * calling script. Actions that need navigation or UI go through WebViewCallbacks, or start
 * activities on the host activity. Answers that arrive later work differently: the page's callback
 * name is kept in a companion field, and location results are pushed back by the nested
 * LocationListener tasks, which load a javascript: URL on the UI thread.
 */
package app.jsbridge

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.view.ViewConfiguration
import android.view.WindowManager
import android.webkit.JavascriptInterface

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.wrappers.InstantApps
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.prisalio.PrisalioApplication
import com.prisalio.R
import com.prisalio.dto.GeoLocation
import com.prisalio.dto.PrisalioPoll
import com.prisalio.dto.PrisalioPollMediaPopup
import com.prisalio.dto.PrisalioToken
import com.prisalio.dto.PrisalioUser
import com.prisalio.dto.Notification
import com.prisalio.dto.ShareContent
import com.moe.pushlibrary.MoEHelper

import app.base.BaseActivity
import app.callbacks.MessageCallbacks
import app.callbacks.WebViewCallbacks
import app.common.util.payload.PayloadUtils
import app.notifications.NotificationStatus
import app.security.ActivityCallbackForwarder
import app.security.AppPreferences
import app.security.HashUtils
import app.security.UpdateFlowListener
import app.security.ShareHelper
import app.webview.NotificationStore
import app.webview.bridge.BridgeWebView

import app.analytics.payload.EventPayload

import org.json.JSONObject

import java.security.MessageDigest
import java.util.Locale

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class NativeBridge(private val activity: BaseActivity, private val callback: WebViewCallbacks,
                   private val webView: BridgeWebView?) {

    @JavascriptInterface
    fun setCurrentScreen(screenName: String) {
        val context: Context = activity
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        // The null third argument leaves the screen class to the default taken from the activity.
        firebaseAnalytics.setCurrentScreen(activity, screenName, null)
    }

    @JavascriptInterface
    fun logEvent(name: String, bundleString: String?) {
        // A null bundleString logs the event with no parameters. A non-null string must be a JSON
        // object, or the JSONObject constructor throws and nothing is logged.
        val bundle: Bundle? = bundleString?.let { PayloadUtils.jsonToBundle(JSONObject(it)) }
        val context: Context = activity
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        firebaseAnalytics.logEvent(name, bundle)
    }

    @JavascriptInterface
    fun setMapUserAttribute(name: String, value: String?) {
        // A null value is ignored rather than clearing the attribute.
        if (value == null) {
            return
        }

        // Types are tried narrowest first, so the attribute keeps a numeric type where it can.
        // "42" is stored as Int 42, while "3000000000" overflows Int and goes in as a Double.
        // "2.5" becomes a Double, and "abc" falls through to the String call at the end.
        if (value.toIntOrNull() != null) {
            MoEHelper.getInstance(activity).setUserAttribute(name, value.toInt())

            return
        }

        val doubleValue: Double? = value.toDoubleOrNull()

        if (doubleValue != null) {
            MoEHelper.getInstance(activity).setUserAttribute(name, value.toDouble())

            return
        }

        val floatValue: Float? = value.toFloatOrNull()

        if (floatValue != null) {
            MoEHelper.getInstance(activity).setUserAttribute(name, value.toFloat())

            return
        }

        MoEHelper.getInstance(activity).setUserAttribute(name, value)
    }

    @JavascriptInterface
    fun setMapTrackEvent(name: String, valuesString: String?) {
        if (valuesString != null) {
            // Gson maps the JSON object into an untyped map, so every JSON number arrives as a
            // Double: {"count":3} gives the attribute 3.0. A string that is not a JSON object
            // throws, and no event is tracked.
            val values: HashMap<*, *> = Gson().fromJson(valuesString, HashMap::class.java)
            val builder = EventPayload()

            for (i in values) {
                builder.putAttribute(i.key.toString(), i.value)
            }

            MoEHelper.getInstance(activity).trackEvent(name, builder)
        }
    }

    @JavascriptInterface
    fun setUserProfile(userInfo: String) {
        try {
            // Parsing comes first, so malformed JSON throws here and the catch below leaves the
            // logged-in flag and the stored profile untouched.
            val userData = Gson().fromJson(userInfo, PrisalioUser::class.java)

            AppPreferences.setUserLoggedIn(true)
            // The raw JSON string is stored, not the parsed object. commit writes synchronously
            // before the engagement user is synced.
            AppPreferences.sharedPreferences.edit().putString(
                "user_profile_data", userInfo
            ).commit()

            PrisalioApplication.syncMoEngageUser(activity, userData)
        } catch (ignored: Exception) {
        }
    }

    @JavascriptInterface
    fun setUserProperty(name: String, value: String?) {
        if (value != null) {
            val context: Context = activity
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            firebaseAnalytics.setUserProperty(name, value)
        }
    }

    @JavascriptInterface
    fun setAuthToken(tokenInfo: String) {
        // bearerToken is required: if it is absent, the !! throws out of this call before anything
        // is saved. apply() writes asynchronously.
        val tokenData = Gson().fromJson(tokenInfo, PrisalioToken::class.java)

        AppPreferences.sharedPreferences.edit().putString(
            "user_auth_token", tokenData.bearerToken!!
        ).apply()

        // The second token is written only when present, so an absent one leaves any earlier value
        // in place.
        if (tokenData.fbaToken != null) {
            AppPreferences.sharedPreferences.edit().putString(
                "user_auth_fb_token", tokenData.fbaToken
            ).apply()
        }
    }

    @JavascriptInterface
    fun onUserLogout() {
        callback.onLogout()
    }

    @JavascriptInterface
    fun onPollAnswered(answers: String?) {
    }

    @JavascriptInterface
    fun onPollCreativeLoaded(pollId: String) {
        callback.captureScreenshot(pollId)
    }

    @JavascriptInterface
    fun openPopup(jsonPayload: String): Boolean {
        val pollPopup = Gson().fromJson(
            jsonPayload, PrisalioPollMediaPopup::class.java
        )

        // Gson returns null for empty input, which is the only case answered with false; a
        // malformed payload throws instead.
        if (pollPopup != null) {
            callback.onShowPollPopup(pollPopup)

            return true
        }

        return false
    }

    @JavascriptInterface
    fun onUserSharePoll(poll: String) {
        // Both share entry points take the same poll JSON and behave identically.
        onUserSharePollResult(poll)
    }

    @JavascriptInterface
    fun onUserSharePollResult(poll: String) {
        val pollData = Gson().fromJson(poll, PrisalioPoll::class.java)
        // The template comes from remote config. Its placeholders are filled in, and any literal
        // backslash-n pair becomes a real newline. With template "Vote: %TITLE%\n%URL%", title
        // "Best" and url "u", the message is "Vote: Best" with "u" on the next line. A missing url
        // or title throws through the !! before any sharing starts.
        var shareMessage = AppPreferences.remoteConfig.getString(
            "poll_share_content"
        ).replace(
            "%URL%", pollData.url!!
        ).replace(
            "%TITLE%", pollData.title!!
        ).replace("\\n", "\n")

        // Instant apps share plain text only, while the installed app shares the poll screenshot
        // together with the message.
        if (InstantApps.isInstantApp(activity)) {
            val shareTitle = activity.getString(
                R.string.title_poll_share_sheet_title
            )

            val i = Intent()

            i.action = Intent.ACTION_SEND
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_TEXT, shareMessage)

            val pm = activity.packageManager
            var whatsAppInstalled = false

            // This lookup decides whether the intent targets the messaging package directly. If
            // the package is missing, the exception leaves the flag false and the chooser lists
            // every text handler.
            try {
                pm.getPackageInfo(
                    "com.whatsapp", 0
                )

                whatsAppInstalled = true
            } catch (e: PackageManager.NameNotFoundException) {
            }

            if (whatsAppInstalled) {
                i.setPackage("com.whatsapp")
            }

            activity.startActivity(
                Intent.createChooser(
                    i, shareTitle ?: "Share"
                )
            )
        } else {
            val shareTitle = activity.getString(
                R.string.title_poll_share_sheet_title
            )

            // screenShot must be set, or the !! throws before the share starts.
            ShareHelper.shareImageWithText(
                shareTitle, shareMessage, activity, pollData.screenShot!!, "com.whatsapp"
            )
        }
    }

    @JavascriptInterface
    fun getApplicationPackageName(): String {
        return HashUtils.getPackageName(activity)
    }

    @JavascriptInterface
    fun getApplicationSignature(algorithm: String): String? {
        try {
            // The package name is fixed, so the signature reported is that package's even if the
            // running app has another id. Only the first signing certificate is hashed.
            val info = activity.packageManager.getPackageInfo(
                "com.prisalio", PackageManager.GET_SIGNATURES
            )

            if (info.signatures.isNotEmpty()) {
                val signature = info.signatures[0]
                // algorithm is a MessageDigest name such as SHA-256. An unknown name throws, is
                // recorded in Crashlytics, and the method returns null.
                val digest = MessageDigest.getInstance(algorithm)

                digest.update(signature.toByteArray())

                val messageDigest = digest.digest()

                val hexString = StringBuilder()

                // Bytes become two-digit lowercase hex joined by colons: the bytes 0x0A and 0xFF
                // give "0a:ff".
                for (i in messageDigest.indices) {
                    if (i != 0) {
                        hexString.append(":")
                    }

                    // Masking with 0xFF stops sign extension; without it the byte -1 would print
                    // as ffffffff instead of ff.
                    val byte = Integer.toHexString(0xFF and messageDigest[i].toInt())

                    if (byte.length == 1) {
                        hexString.append("0")
                    }

                    hexString.append(byte)
                }

                return hexString.toString()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Reached on any failure, or when the package has no signatures.
        return null
    }

    @JavascriptInterface
    fun requestAppInstall() {
        // This intent launches the full app's main entry once it is installed.
        val postInstallIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .setPackage("com.prisalio")

        // The request code lets the activity's onActivityResult recognise the prompt's outcome.
        // The last argument is the referrer passed along with the install.
        com.google.android.gms.instantapps.InstantApps.showInstallPrompt(
            activity, postInstallIntent, 3553, "utm_source%3Dplaystore%26utm_medium%3Dinstant_app"
        )
    }

    @JavascriptInterface
    fun getAppVersion(): Int {
        return 18
    }

    @JavascriptInterface
    fun getContact(multiSelect: Boolean, recipientCount: Int, callback: String) {
        // The String parameter shadows the callbacks field, so the companion has to be named
        // explicitly. The name is held statically until the pick returns to the activity, and a
        // second call before then overwrites it.
        NativeBridge.contactCallback = callback

        if (multiSelect) {
            try {
                // Multi-select relies on a non-standard action. If no activity handles it, the
                // exception is swallowed and the page never gets an answer.
                val intent = Intent("intent.action.INTERACTION_TOPMENU")

                intent.putExtra("additional", "phone-multi")
                intent.putExtra("maxRecipientCount", recipientCount)

                activity.startActivityForResult(intent, 2002)
            } catch (ignored: Exception) {
            }
        } else {
            // Single pick uses the platform picker limited to phone-number rows, with request code
            // 2001 marking the result.
            val pickContactIntent = Intent(Intent.ACTION_PICK)

            pickContactIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

            activity.startActivityForResult(pickContactIntent, 2001)
        }
    }

    @JavascriptInterface
    fun getDeviceCodeName(): String {
        return Build.DEVICE
    }

    @JavascriptInterface
    fun getDeviceManufacturer(): String {
        return Build.MANUFACTURER
    }

    @JavascriptInterface
    fun getDeviceModelName(): String {
        return Build.MODEL
    }

    @JavascriptInterface
    fun getDeviceOperatorCountry(): String {
        val telephonyManager = activity.getSystemService(
            Context.TELEPHONY_SERVICE
        ) as TelephonyManager

        // This is an empty string when the device is not registered on a network.
        return telephonyManager.networkCountryIso
    }

    @JavascriptInterface
    fun getDeviceOperatorName(): String {
        val telephonyManager = activity.getSystemService(
            Context.TELEPHONY_SERVICE
        ) as TelephonyManager

        return telephonyManager.networkOperatorName
    }

    @JavascriptInterface
    fun getGpId(): String? {
        // Answers null until an id has been stored under this key.
        return AppPreferences.sharedPreferences.getString(
            "device_gpid", null
        )
    }

    @JavascriptInterface
    fun getLocation(callback: String) {
        // The name is stored first because both the immediate answer and the permission-driven
        // answer read it from the companion.
        NativeBridge.locationCallback = callback

        val messageListener = LocationListener(this)
        // The forwarder pairs the activity with this listener, so a later permission result can
        // reach the listener through its request code.
        val helper = ActivityCallbackForwarder(activity, messageListener)

        val builder = AlertDialog.Builder(activity)

        // The dialog is built on every call but shown only in the rationale branch. Its button
        // requests the permission again on the UI thread.
        builder.setPositiveButton("Grant Permission") { _, _ ->
            activity.runOnUiThread(Runnable {
                ActivityCompat.requestPermissions(
                    helper.activity, arrayOf(ACCESS_COARSE_LOCATION), helper.requestCode
                )
            })
        }

        builder.setNegativeButton("No", null)

        builder.setCancelable(true)

        builder.setTitle("Location Access")
        builder.setMessage("We need to access your location for this")

        val dialog = builder.create()

        // There are three branches. Without the permission and with a rationale due, the page gets
        // the empty location at once and the dialog is shown. Without the permission and with no
        // rationale, the system is asked directly. With the permission already held, onError is
        // called, which despite its name reads and sends the real location.
        if (ContextCompat.checkSelfPermission(
                helper.activity, ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    helper.activity, ACCESS_COARSE_LOCATION
                )
            ) {
                helper.delegate?.onMessage(ACCESS_COARSE_LOCATION)

                dialog.show()
            } else {
                ActivityCompat.requestPermissions(
                    helper.activity, arrayOf(ACCESS_COARSE_LOCATION), helper.requestCode
                )
            }
        } else {
            helper.delegate?.onError(ACCESS_COARSE_LOCATION)
        }
    }

    @JavascriptInterface
    fun getNavigationBarHeight(): Int {
        // Devices with a hardware menu key report 0; otherwise the platform's
        // navigation_bar_height dimension is used.
        if (!ViewConfiguration.get(activity).hasPermanentMenuKey()) {
            val resourceId = activity.resources.getIdentifier(
                "navigation_bar_height", "dimen", "android"
            )

            // getIdentifier returns 0 for an unknown name, so the answer falls back to 0 instead
            // of failing on the lookup.
            if (resourceId > 0) {
                return activity.resources.getDimensionPixelSize(
                    resourceId
                )
            }
        }

        return 0
    }

    @JavascriptInterface
    fun getScreenDensity(): Int {
        // System resources give the device density whatever the activity's configuration, for
        // example 480 on an xxhdpi screen.
        return Resources.getSystem().displayMetrics.densityDpi
    }

    @JavascriptInterface
    fun getScreenHeight(): Int {
        val wm = activity.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager

        val display = wm.defaultDisplay

        var metrics = Point()

        // getRealSize counts the whole display, system bars included, in pixels, and follows the
        // current rotation.
        display.getRealSize(metrics)
        
        return metrics.y
    }

    @JavascriptInterface
    fun getScreenWidth(): Int {
        val wm = activity.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager

        val display = wm.defaultDisplay

        var metrics = Point()

        // Same measurement as the height, so width and height swap when the device rotates.
        display.getRealSize(metrics)
        
        return metrics.x
    }

    @JavascriptInterface
    fun getStatusBarHeight(): Int {
        // This is the same lookup as the navigation bar height, without the menu-key check, and
        // gives 0 when the dimension is missing.
        val resourceId = activity.resources.getIdentifier(
            "status_bar_height", "dimen", "android"
        )

        if (resourceId > 0) {
            return activity.resources.getDimensionPixelSize(resourceId)
        }

        return 0
    }

    @JavascriptInterface
    fun isAppInstalled(packageName: String): Boolean {
        val manager = activity.packageManager

        try {
            // Only existence matters: any installed package with that name answers true.
            manager.getPackageInfo(packageName, 0)

            return true
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return false
    }

    @JavascriptInterface
    fun isKeyboardLocked(): Boolean {
        val manager = activity.getSystemService(
            Context.KEYGUARD_SERVICE
        ) as KeyguardManager

        return manager.isKeyguardLocked
    }

    @JavascriptInterface
    fun isLimitAdTrackingEnabled(): Boolean {
        try {
            // The ads identifier classes are resolved by name. If they are absent, Class.forName
            // throws and the answer is false, as it is for any other failure.
            val advertisingIdClientClass = Class.forName(
                "com.google.android.gms.ads.identifier.AdvertisingIdClient"
            )
            val advertisingInfoClass = Class.forName(
                "com.google.android.gms.ads.identifier.AdvertisingIdClient\$Info"
            )

            val getAdvertisingIdInfo = advertisingIdClientClass.getDeclaredMethod(
                "getAdvertisingIdInfo", Context::class.java
            )

            // The method is static, hence the null receiver. It blocks on a service call, which
            // the bridge's background thread allows.
            val adInfo = getAdvertisingIdInfo.invoke(
                null, activity
            )

            val isLimitAdTrackingEnabled = advertisingInfoClass.getDeclaredMethod(
                "isLimitAdTrackingEnabled"
            )

            return isLimitAdTrackingEnabled.invoke(adInfo) as Boolean
        } catch (e: Exception) {
        }

        return false
    }

    @JavascriptInterface
    fun isMobileDataConnected(): Boolean {
        val manager = activity.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        // activeNetworkInfo is null when there is no default network, and all three checks treat
        // that as disconnected.
        val info = manager.activeNetworkInfo

        // Only a connected cellular default network counts, so a phone on Wi-Fi answers false even
        // with mobile data switched on.
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
    }

    @JavascriptInterface
    fun isNetworkConnected(): Boolean {
        val manager = activity.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        val info = manager.activeNetworkInfo

        return info != null && info.isConnected
    }

    @JavascriptInterface
    fun isWifiConnected(): Boolean {
        val manager = activity.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        val info = manager.activeNetworkInfo

        // WiMAX is counted together with Wi-Fi.
        return info != null && info.isConnected && (info.type == ConnectivityManager.TYPE_WIFI ||
                info.type == ConnectivityManager.TYPE_WIMAX)
    }

    @JavascriptInterface
    fun markAllNotificationsAsRead() {
        // Every notification is set to read and the whole list is written back, even when none
        // were unread.
        val store = NotificationStore(activity)

        val newStatus = NotificationStatus.NOTIFICATION_READ

        val list = store.notifications.toMutableList()

        for (notification in list) {
            notification.status = newStatus
        }

        store.saveNotifications(list)
    }

    @JavascriptInterface
    fun markNotificationAsRead(id: String) {
        val store = NotificationStore(activity)
        val newStatus = NotificationStatus.NOTIFICATION_READ

        val list = store.notifications.toMutableList()

        // filter makes a new list but shares its elements with list, so setting status here
        // changes the entries that get saved. Every entry with a matching id is marked, and an
        // unknown id saves the list unchanged.
        val notifications = list.filter {
            it.id == id
        }

        for (notification in notifications) {
            notification.status = newStatus
        }

        store.saveNotifications(list)
    }

    @JavascriptInterface
    fun getNotifications(): String {
        // Reads the stored JSON directly rather than through NotificationStore. A non-numeric
        // remote-config value still makes the parse below throw, so the whole call fails.
        val gson = Gson()

        // The configured maximum is parsed but not applied to the result
        AppPreferences.remoteConfig.getString("notification_max_count").toInt()

        // Stored notifications, newest first
        val notifications = AppPreferences.sharedPreferences.getString("notifications", null)?.let { json ->
            Gson().fromJson(json, Array<Notification>::class.java).apply {
                // The array is sorted in place by timestamp, newest first. An absent key gives an
                // empty array, which serialises as [].
                sortByDescending { it.timestamp }
            }
        } ?: arrayOf<Notification>()

        return gson.toJson(notifications)
    }

    @JavascriptInterface
    fun getUnReadNotificationCount(): Int {
        // The same remote-config parse runs here, so a non-numeric value throws before anything is
        // counted.
        val maximumCount = AppPreferences.remoteConfig.getString("notification_max_count").toInt()
        val unreadStatus = NotificationStatus.NOTIFICATION_UNREAD

        val notifications = (AppPreferences.sharedPreferences.getString("notifications", null)?.let { json ->
            Gson().fromJson(json, Array<Notification>::class.java).apply {
                sortByDescending { it.timestamp }
            }
        } ?: arrayOf<Notification>()).filter {
            // Only entries whose status equals the unread status are counted: three stored with
            // two unread answers 2.
            it.status == unreadStatus
        }

        return notifications.size
    }

    @JavascriptInterface
    fun launchWebViewScreen(url: String, callback: String, showToolBar: Boolean, closeOnBackPressed: Boolean) {
        // The String parameter callback shadows the field, so this.callback is needed to reach the
        // WebViewCallbacks.
        this.callback.onLaunchWebScreen(url, callback, showToolBar, closeOnBackPressed)
    }

    @JavascriptInterface
    fun openUrl(url: String, openExternally: Boolean) {
        if (openExternally) {
            // External opening hands the URI to any app that views it, and startActivity throws if
            // none does. Otherwise the URL is navigated in-app through the callbacks.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            activity.startActivity(i)
        } else {
            callback.onNavigate(url)
        }
    }

    @JavascriptInterface
    fun requestPhoneNumberHint() {
        // The picker shows a cancel button and offers the phone numbers the device knows.
        val hintRequest = HintRequest.Builder().setHintPickerConfig(
            CredentialPickerConfig.Builder().setShowCancelButton(true).build()
        ).setPhoneNumberIdentifierSupported(true).build()

        val intent = Credentials.getClient(activity).getHintPickerIntent(hintRequest)

        try {
            // The chosen hint returns to the activity under request code 2042. If sending fails,
            // the exception is swallowed and the page gets no answer.
            activity.startIntentSenderForResult(
                intent.intentSender, 2042, null, 0, 0, 0
            )
        } catch (ignored: IntentSender.SendIntentException) {
        }
    }

    @JavascriptInterface
    fun retryConnection() {
        callback.onRetryConnection()
    }

    @JavascriptInterface
    fun closeApplication() {
        callback.closeActivity()
    }

    @JavascriptInterface
    fun requestUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(activity)
        val appUpdateInfo = appUpdateManager.appUpdateInfo

        // appUpdateInfo is a task that completes later. UpdateFlowListener runs only on success,
        // so a failed check does nothing.
        appUpdateInfo.addOnSuccessListener(UpdateFlowListener(appUpdateManager, activity))
    }

    @JavascriptInterface
    fun shareContent(jsonContent: String) {
        val data = Gson().fromJson(
            jsonContent, ShareContent::class.java
        )

        // With an image, ShareHelper sends it with the text; without one, a plain-text chooser is
        // used. Either way the text is the message, then the url on a new line when present:
        // message "Hi" and url "x" give "Hi", a newline and "x".
        if (data.image != null) {
            val shareTitle = activity.getString(
                R.string.title_poll_share_sheet_title
            )

            ShareHelper.shareImageWithText(shareTitle, java.lang.StringBuilder().apply {
                append(data.message)

                if (data.url != null) {
                    append("\n")
                    append(data.url)
                }
            }.toString(), activity, data.image, data.appPackage)
        } else {
            val i = Intent()

            val title = data.title
            val text = java.lang.StringBuilder().apply {
                append(data.message)

                if (data.url != null) {
                    append("\n")
                    append(data.url)
                }
            }.toString()
            val packageName = data.appPackage

            i.action = Intent.ACTION_SEND
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_TEXT, text)

            // A requested package is targeted only if it is installed; otherwise the chooser lists
            // every handler.
            if (packageName != null) {
                val pm = activity.packageManager
                var hasApp = false

                try {
                    pm.getPackageInfo(
                        packageName, 0
                    )
                    hasApp = true
                } catch (e: PackageManager.NameNotFoundException) {
                }

                if (hasApp) {
                    i.setPackage(packageName)
                }
            }

            activity.startActivity(
                Intent.createChooser(i, title ?: "Share")
            )
        }
    }

    /**
     * Receives the permission outcome from the forwarder: onMessage sends an empty location, and
     * onError looks up the real one and sends it. Both hand the sending to the UI thread, because
     * the web view may only be driven from there.
     */
    class LocationListener(private val nativeBridge: NativeBridge) : MessageCallbacks {

        override fun onMessage(result: String?) {
            nativeBridge.activity.runOnUiThread(
                EmptyLocationTask(this)
            )
        }

        override fun onError(result: String?) {
            val manager = nativeBridge.activity.getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager

            // No location known yet: the page gets the empty location, as without the permission
            val location: Location = manager.getLastKnownLocation(manager.getBestProvider(Criteria(), false))
                ?: return onMessage(result)
            // Geocoder does a blocking lookup on the calling thread and asks for at most one
            // result. When no address is found, the page gets no answer at all.
            val addresses: List<Address> = Geocoder(
                nativeBridge.activity, Locale.getDefault()
            ).getFromLocation(
                location.latitude, location.longitude, 1
            )

            if (addresses.isNotEmpty()) {
                val address = addresses[0]

                val geoLocation = GeoLocation(
                    location.latitude, location.longitude,
                    address.countryCode, address.countryName, address.postalCode,
                    address.locality, address.subLocality, address.adminArea,
                    address.subAdminArea
                )

                nativeBridge.activity.runOnUiThread(
                    LocationTask(geoLocation, this, location)
                )
            }
        }

        /**
         * Builds coordinates 0,0 and passes them to the page's stored callback.
         */
        class EmptyLocationTask(private val locationListener: LocationListener) : Runnable {

            override fun run() {
                val geoLocation = GeoLocation(0.0, 0.0)

                // The name is read when the task runs, so a newer getLocation call redirects the
                // answer. With no name, nothing is sent.
                if (locationCallback != null) {
                    val locationJson = Gson().toJson(geoLocation)

                    // The JSON is written into the script as an object literal, and JSON.stringify
                    // turns it back into text, so the callback always receives a string.
                    locationListener.nativeBridge.webView?.loadPage(
                        "javascript:window.Aragorn.$locationCallback(JSON.stringify($locationJson))", 1
                    )
                }
            }

        }

        /**
         * Sends the geocoded location to the stored callback in the same way as the empty one;
         * nothing happens when webView is null.
         */
        class LocationTask (private val geoLocation: GeoLocation,
                            private val listener: LocationListener,
                            private val lastKnownLocation: Location) : Runnable {

            override fun run() {
                val webView = listener.nativeBridge.webView

                if (locationCallback != null) {
                    val locationJsonString = Gson().toJson(geoLocation)

                    webView?.loadPage(
                        "javascript:window.Aragorn.$locationCallback(JSON.stringify($locationJsonString))", 1
                    )
                }
            }

        }

    }

    companion object {

        @JvmField
        var contactCallback: String? = null

        @JvmField
        var locationCallback: String? = null

    }

}
