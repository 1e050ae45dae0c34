/*
 * Reads the device's advertising id by reflection on the Play services AdvertisingIdClient classes
 * and passes it to a ValueCallback, with a background-thread wrapper for callers that must not
 * block. The same object also builds Firebase Remote Config settings by running a caller-supplied
 * lambda on a fresh builder.
 */
package app.advertising

import android.content.Context
import android.webkit.ValueCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.lang.reflect.Method

object AdvertisingIdHelper {

    /**
     * Starts a new thread on each call and returns null at once, so the id arrives only through
     * the callback, possibly on that worker thread.
     */
    @JvmStatic
    fun fetchAdvertisingIdAsync(context: Context, callback: ValueCallback<String?>): String? {
        Thread {
            fetchAdvertisingId(
                context,
                callback
            )
        }.start()
        return null
    }

    /**
     * Reads the advertising id via reflection; reports null when ad tracking is limited
     */
    @JvmStatic
    fun fetchAdvertisingId(context: Context, callback: ValueCallback<String?>) {
        try {
            val advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val advertisingInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient\$Info")

            //public static AdvertisingIdClient.Info getAdvertisingIdInfo (Context context)
            val getAdvertisingIdInfoMethod: Method = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context::class.java)
            // getAdvertisingIdInfo is static, so the receiver is null; this call can block, which
            // is why the async wrapper runs it off the calling thread.
            val info: Any = getAdvertisingIdInfoMethod.invoke(null, context)

            //String getId()
            val getIdMethod: Method = advertisingInfoClass.getDeclaredMethod("getId")

            //boolean isLimitAdTrackingEnabled()
            val isLimitAdTrackingEnabledMethod: Method = advertisingInfoClass.getDeclaredMethod("isLimitAdTrackingEnabled")
            // A null Boolean from the reflective call counts as not limited.
            val limitAdTrackingEnabled = isLimitAdTrackingEnabledMethod.invoke(info) as Boolean? ?: false
            callback.onReceiveValue(if (limitAdTrackingEnabled) null else getIdMethod.invoke(info) as String?)
        } catch (e: Exception) {
            // Any lookup or invocation failure ends here, and the callback is not invoked in that
            // case.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * For example, CacheIntervalSetter sets a one-hour minimum fetch interval on the builder
     * before build runs.
     */
    @JvmStatic
    fun createRemoteConfigSettings(init: (FirebaseRemoteConfigSettings.Builder) -> Unit): FirebaseRemoteConfigSettings {
        val builder = FirebaseRemoteConfigSettings.Builder()
        init(builder)
        return builder.build()
    }
}
