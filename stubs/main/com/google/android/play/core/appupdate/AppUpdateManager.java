// Stand-in for Play Core's in-app update manager (AppUpdateManager). There is no Play Store here, so no update is
// available unless a test's own call to setUpdateAvailable makes one available for its application; the update
// flow opens the app's Play Store details page with startActivityForResult under the caller's request code.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    /** The application that has an update available, or null; a new application (a new test) has none. */
    private static volatile Context applicationWithUpdate;

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /** For a test's own call: whether the Play Store offers an update of the context's application. */
    public static void setUpdateAvailable(Context context, boolean available) {
        applicationWithUpdate = available ? context.getApplicationContext() : null;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        boolean available = applicationWithUpdate != null && applicationWithUpdate == context;
        return Task.forResult(new AppUpdateInfo(context.getPackageName(),
                available ? AppUpdateInfo.UPDATE_AVAILABLE : AppUpdateInfo.UPDATE_NOT_AVAILABLE));
    }

    /**
     * Starts the update flow of the type (0 flexible, 1 immediate) for an available update: opens the app's Play
     * Store details page for a result under the request code. False when the info offers no update.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        // appUpdateType is ignored, whereas Play Core checks that the type is allowed and runs its
        // own update screen; here the details page opens for either type.
        if (info.updateAvailability() != AppUpdateInfo.UPDATE_AVAILABLE) return false;
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + info.packageName())), requestCode);
        return true;
    }
}
