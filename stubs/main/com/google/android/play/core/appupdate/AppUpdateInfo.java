// Stand-in for Play Core's in-app update info (AppUpdateInfo): whether the Play Store has an update of the app.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    /** UpdateAvailability.UPDATE_NOT_AVAILABLE */
    public static final int UPDATE_NOT_AVAILABLE = 1;
    /** UpdateAvailability.UPDATE_AVAILABLE */
    public static final int UPDATE_AVAILABLE = 2;

    private final String packageName;
    private final int updateAvailability;

    AppUpdateInfo(String packageName, int updateAvailability) {
        this.packageName = packageName;
        this.updateAvailability = updateAvailability;
    }

    public String packageName() {
        return packageName;
    }

    /** 1: no update, 2: an update is available. */
    public int updateAvailability() {
        // Play Core also reports 0 and 3; this stub never does.
        return updateAvailability;
    }
}
