/*
 * Starts the application process. onCreate sets up Remote Config, analytics and AppPreferences,
 * then initServices sets up Firestore and MoEngage, signs in with a custom token, sets the
 * analytics user id, reports the MoEngage install or update status and registers for push. The
 * companion holds the shared Firestore handle that InstallRecordCallback writes through, so
 * initServices must assign it before that callback fires. fetchFcmToken passes its result through
 * TokenCallback, and the resulting string reaches either registerPushToken or a toast.
 */
package com.prisalio

import android.content.Context
import android.util.Log
import android.webkit.ValueCallback
import android.widget.Toast
import androidx.multidex.MultiDexApplication
import app.security.AppPreferences
import app.security.CipherUtils
import app.security.HashUtils
import app.webview.WebViewController
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.RemoteConfigComponent
import com.prisalio.dto.PrisalioUser
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.MoEngage
import com.moengage.core.model.AppStatus
import com.moengage.push.PushManager
import app.advertising.AdvertisingIdHelper
import app.security.CacheIntervalSetter

class PrisalioApplication : MultiDexApplication() {

    /**
     * Assigned in onCreate before initServices runs. initServices and its async callbacks read it,
     * so calling initServices earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()

        // A failure in the Remote Config setup is only reported to Crashlytics, so analytics and
        // services still start.
        try {
            FirebaseApp.initializeApp(this)

            val firebaseApp = FirebaseApp.getInstance()
            val remoteConfig = firebaseApp.get(RemoteConfigComponent::class.java).get("firebase")

            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

            remoteConfig.setConfigSettingsAsync(
                    AdvertisingIdHelper.createRemoteConfigSettings(CacheIntervalSetter())
            )
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        AppPreferences.init(applicationContext)

        initServices()
    }


    /**
     * Services and server that used in app
     */
    fun initServices() {
        // runCatching swallows any exception and discards the result, so a throw part way through
        // silently skips every later step, including push registration.
        runCatching {
            // Set first so the companion handle exists before the sign-in listener can lead to
            // InstallRecordCallback's write.
            firestore = FirebaseFirestore.getInstance()

            // Initialise the MoEngage SDK.
            val moEngage = MoEngage.Builder(this, getString(R.string.moengage_app_id))
            moEngage.c(2)
                    .setNotificationSmallIcon(R.drawable.notification_white_small)
                    .setNotificationLargeIcon(R.drawable.notification_white_small)
            moEngage.b()
            moEngage.setNotificationColor(R.color.colorAccent)
                    .build().also(MoEngage::initialise)

            // Authenticate with the stored token, then record the install in Firestore.
            AppPreferences.userAuthToken?.let { token ->
                run {
                    // The listener fires on both success and failure. InstallRecordCallback
                    // receives the task and checks isSuccessful itself before writing. The
                    // advertising id is fetched on a new thread.
                    FirebaseAuth.getInstance().signInWithCustomToken(token)
                            .addOnCompleteListener { task ->
                                Thread { AdvertisingIdHelper.fetchAdvertisingId(this@PrisalioApplication, InstallRecordCallback(task)) }.start()
                            }
                }
            }

            // Logged-in users get their hashed guid as analytics user id,
            // everyone else the encrypted device gpid.
            if (AppPreferences.isUserLoggedIn() && AppPreferences.userProfile != null)
                // A null guid throws here. It is caught below and logged, and the analytics user
                // id then stays unset.
                try {
                    val moEHelper = MoEHelper.getInstance(applicationContext)
                    moEHelper.setUniqueId(AppPreferences.userProfile?.guid ?: throw NullPointerException())
                    firebaseAnalytics.setUserId(AppPreferences.userProfile?.guid?.let { HashUtils.sha1Hex(it) })
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            else {
                // Fetching the device gpid and setting the encrypted one as analytics user id
                AdvertisingIdHelper.fetchAdvertisingIdAsync(applicationContext, ValueCallback { id ->
                    if (id != null) {
                        AppPreferences.deviceGpid = id
                        try {
                            // The id is stored before encryption is tried, so a CipherUtils
                            // failure still keeps it.
                            firebaseAnalytics.setUserId(CipherUtils.encrypt(applicationContext, id))
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                })
            }

            // Report an update to MoEngage when the stored app version differs,
            // otherwise an install on the first launch
            if (18 != AppPreferences.sharedPreferences.getInt("global_app_ver", 1)) {
                // Reached whenever the stored "global_app_ver" is not 18, including when it is
                // absent and the default 1 is read. For example, a stored 17 gives UPDATE, while a
                // stored 18 falls through to the first-launch check.
                val moeHelper = MoEHelper.getInstance(applicationContext)
                moeHelper.setAppStatus(AppStatus.UPDATE)
                AppPreferences.appVersion = 18
            } else if (AppPreferences.sharedPreferences.getBoolean("app_first_launch", true)) {
                // Only reached when the stored version is already 18 and "app_first_launch" is
                // still true or missing. The status is reported before markFirstLaunchDone runs.
                MoEHelper.getInstance(applicationContext).setAppStatus(AppStatus.INSTALL)
                AppPreferences.markFirstLaunchDone()
            }

            // Register the FCM token for push notifications
            fetchFcmToken { it?.apply { registerPushToken(it) } ?: Toast.makeText(this@PrisalioApplication, "Push service failed", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Asynchronous: the callback gets the instance-id token, or null if the task failed or had no
     * result. It may run after this method returns.
     */
    fun fetchFcmToken(callback: (String?) -> Unit) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(TokenCallback(callback))
    }

    companion object {

        lateinit var firestore: FirebaseFirestore

        var printerController: WebViewController? = null

        //Add user data into profile of moEngage.
        @JvmStatic
        fun syncMoEngageUser(context: Context, profile: PrisalioUser) {
            val moEHelper = MoEHelper.getInstance(context)
            // Fields are set in order. The first null among guid, name, phone and handle throws,
            // and the setters before it have already been called.
            moEHelper.setUniqueId(profile.guid ?: throw NullPointerException())
            moEHelper.setFullName(profile.name ?: throw NullPointerException())
            moEHelper.setNumber(profile.phone ?: throw NullPointerException())
            moEHelper.setUserAttribute("handle", profile.handle ?: throw NullPointerException())
        }
    }

    private fun registerPushToken(token: String) {
        Log.i("PrisalioApplication", "FCM token received")

        PushManager.getInstance().refreshToken(applicationContext, token)
    }
}
