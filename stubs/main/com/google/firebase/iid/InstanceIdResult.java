// Stand-in for Firebase Instance ID's result (InstanceIdResult): carries this install's token.
package com.google.firebase.iid;

/**
 * Firebase's is an interface that also has getId().
 */
public class InstanceIdResult {
    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
