// Stand-in for Firebase Remote Config's component (called as g.d.d.e0.p): hands out the
// remote config of a namespace.
package g.d.d.e0;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class p {
    /** The remote config of the namespace; "firebase" is the default one, the instance FirebaseRemoteConfig.getInstance() gives. */
    public FirebaseRemoteConfig b(String namespace) {
        if (!"firebase".equals(namespace)) throw new IllegalArgumentException("Unknown remote config namespace: " + namespace);
        return FirebaseRemoteConfig.getInstance();
    }
}
