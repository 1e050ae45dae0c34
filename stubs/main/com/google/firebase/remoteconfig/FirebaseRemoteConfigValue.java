// Stand-in for Firebase Remote Config's value (FirebaseRemoteConfigValue): one config value.
package com.google.firebase.remoteconfig;

/**
 * No asLong or asBoolean here.
 */
public final class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
