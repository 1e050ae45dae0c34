// Stand-in for Firebase Remote Config's component (RemoteConfigComponent): hands out the
// remote config of a namespace.
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {
    /** The remote config of the namespace; "firebase" is the default one, the instance FirebaseRemoteConfig.getInstance() gives. */
    public FirebaseRemoteConfig get(String namespace) {
        // Other namespaces throw here, while Firebase creates an instance for each one.
        if (!"firebase".equals(namespace)) throw new IllegalArgumentException("Unknown remote config namespace: " + namespace);
        return FirebaseRemoteConfig.getInstance();
    }
}
