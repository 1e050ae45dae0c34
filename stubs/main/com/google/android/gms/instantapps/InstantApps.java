// Stand-in for Google Play Instant's InstantApps.showInstallPrompt: the prompt to install the full app belongs to the
// Play Store, which is absent here, so the stand-in only keeps the last request so that it can be observed.
package com.google.android.gms.instantapps;

import android.app.Activity;
import android.content.Intent;

public final class InstantApps {
    private static volatile InstallPrompt lastInstallPrompt;

    private InstantApps() {
    }

    /** Asks the Play Store to offer the install of the full app, then start postInstallIntent. */
    public static void showInstallPrompt(Activity activity, Intent postInstallIntent, int requestCode, String referrer) {
        // Starts no activity, so no result under requestCode ever returns, whereas Play Instant
        // starts the Play Store prompt.
        lastInstallPrompt = new InstallPrompt(activity, postInstallIntent, requestCode, referrer);
    }

    /** The last install prompt asked for, or null. */
    public static InstallPrompt getLastInstallPrompt() {
        return lastInstallPrompt;
    }

    /** An install prompt request. */
    public static final class InstallPrompt {
        public final Activity activity;
        public final Intent postInstallIntent;
        public final int requestCode;
        public final String referrer;

        InstallPrompt(Activity activity, Intent postInstallIntent, int requestCode, String referrer) {
            this.activity = activity;
            this.postInstallIntent = postInstallIntent;
            this.requestCode = requestCode;
            this.referrer = referrer;
        }
    }
}
