/*
 * Holds app-wide settings from two sources: a private SharedPreferences file for login state,
 * tokens, profile JSON and version, and Firebase Remote Config for URLs, paths and lists. Remote
 * Config is set up in the object initializer on first access. init(context) must run before any
 * member that reads preferences or context, or the lateinit fields throw
 * UninitializedPropertyAccessException. Setters that use apply write asynchronously, while those
 * that use commit block and report success.
 */
package app.security

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import app.advertising.AdvertisingIdHelper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.prisalio.dto.PrisalioUser

object AppPreferences {
    private lateinit var preferences: SharedPreferences
    val remoteConfig: FirebaseRemoteConfig
    private lateinit var context: Context
    val sharedPreferences: SharedPreferences get() = preferences

    private val remoteConfigSettings: FirebaseRemoteConfigSettings
        get() = AdvertisingIdHelper.createRemoteConfigSettings(CacheIntervalSetter())

    /**
     * Runs once, on first access to the object; activate makes the last fetched values visible to
     * the getters below but does not fetch.
     */
    init {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = remoteConfigSettings

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.activate()
    }

    /**
     * Sets up the persistent storage
     */
    fun init(context: Context) {
        this.context = context
        preferences = context.getSharedPreferences("prisalio_app", Context.MODE_PRIVATE)
    }

    val userAuthToken: String?
        get() = preferences.getString("user_auth_fb_token", null)

    fun getPwaAuthoringPath(): String =
        remoteConfig.getString("global_pwa_authoring_path")

    fun getPwaUrl(): String {
            //Switch UAT Env on debug/dev Build
            var prefix = "https://uat.pwa.example"
            // Non-debuggable builds take the base from Remote Config, and debuggable builds keep
            // the fixed UAT prefix.
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) //production
                prefix = remoteConfig.getString("global_pwa_url")

            return prefix
        }

    fun isUserLoggedIn(): Boolean =
        preferences.getBoolean("user_logged_in", false)

    fun getNonLoggedInPwaUrl(): String {
            //Switch UAT Env on debug/dev Build
            var prefix = "https://uat.pwa.example"
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) //production
                prefix = remoteConfig.getString("global_pwa_url")

            // Chooses the base the same way as getPwaUrl, then appends the non-logged-in path from
            // Remote Config.
            return prefix + remoteConfig.getString("global_pwa_nonloggedin_path")
        }

    val blacklistedUrls: List<String>
        get() {
            val blacklist = remoteConfig.getString("blacklisted_urls")
            // An empty config value yields a list holding one empty string, not an empty list.
            return blacklist.split(",")
        }

    val whitelistedMarketPackages: List<String>
        get() {
            val packagesWhiteList = remoteConfig.getString("whitelisted_market_packages")
            return packagesWhiteList.split(",")
        }

    /**
     * Loads the user stored as JSON in persistent storage
     * @return the stored PrisalioUser, or null if it cannot be read
     */
    val userProfile: PrisalioUser? get() {
        return try {
            // A missing key passes null to Gson, which returns null; malformed JSON throws and is
            // turned into null below.
            Gson().fromJson<PrisalioUser>(preferences.getString("user_profile_data", null), PrisalioUser::class.java)
        } catch (e: Exception) {
            null
        }

    }

    var appVersion: Int
        get() = preferences.getInt("global_app_ver", 1)
        set(versionCode) {
        preferences.edit().putInt("global_app_ver", versionCode).apply()
    }

    fun markFirstLaunchDone() {
        preferences.edit().putBoolean("app_first_launch", false).apply()
    }

    var deviceGpid: String?
        get() = preferences.getString("device_gpid", null)
        set(deviceToken) {
        // commit writes synchronously; the apply-based setters are asynchronous.
        preferences.edit().putString("device_gpid", deviceToken).commit()
    }

    fun removePreference(key: String?) {
        preferences.edit().remove(key).apply()
    }

    /**
     * Stores the Boolean as the logged-in flag synchronously and returns whether commit succeeded.
     */
    fun setUserLoggedIn(userAuthFbToken: Boolean): Boolean {
        return preferences.edit().putBoolean("user_logged_in", userAuthFbToken).commit()
    }
}
