/*
 * Builder lambda that sets a one-hour (3600 s) minimum Remote Config fetch interval.
 */
package app.security

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class CacheIntervalSetter : (FirebaseRemoteConfigSettings.Builder) -> Unit {
    override fun invoke(builder: FirebaseRemoteConfigSettings.Builder) {
        builder.setMinimumFetchIntervalInSeconds(3600L)
    }
}
