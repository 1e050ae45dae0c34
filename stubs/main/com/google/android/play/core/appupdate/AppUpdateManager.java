// Stand-in for Play Core's in-app update manager (AppUpdateManager). There is no Play Store here, so no update is
// available unless a test says so with setUpdateAvailable(true); an update flow opens the app's Play Store details
// page for a result, and the last request is kept so it can be observed.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private static volatile boolean updateAvailable;
    private static volatile Request lastRequest;

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /** For a test's own call: whether the Play Store offers an update (off unless set). */
    public static void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    /** The last update flow started, or null. */
    public static Request getLastRequest() {
        return lastRequest;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.forResult(new AppUpdateInfo(context.getPackageName(),
                updateAvailable ? AppUpdateInfo.UPDATE_AVAILABLE : AppUpdateInfo.UPDATE_NOT_AVAILABLE));
    }

    /**
     * Starts the update flow of the given type (0 flexible, 1 immediate) for an available update: opens the app's
     * Play Store details page with startActivityForResult under the request code. False if there is no update.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        if (info.updateAvailability() != AppUpdateInfo.UPDATE_AVAILABLE) return false;
        lastRequest = new Request(info, appUpdateType, requestCode);
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + info.packageName())), requestCode);
        return true;
    }

    /** An update flow request. */
    public static final class Request {
        public final AppUpdateInfo info;
        public final int appUpdateType;
        public final int requestCode;

        Request(AppUpdateInfo info, int appUpdateType, int requestCode) {
            this.info = info;
            this.appUpdateType = appUpdateType;
            this.requestCode = requestCode;
        }
    }
}
