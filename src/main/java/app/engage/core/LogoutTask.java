/*
 * Runs the logout sequence. It notifies the registered listener, clears the DataStore and deletes
 * the storage directory, opens a new analytics session, and asks for a fresh push token when a
 * push handler is set. It then registers the device again unless a registration is already in
 * progress, and finally resets CoreStore.loggingOut. Any exception skips the remaining steps and
 * is only logged, which leaves loggingOut unchanged.
 */
package app.engage.core;

import android.content.Context;

import app.analytics.AnalyticsHelper;
import app.engage.core.module.Listener;
import app.engage.core.module.SdkInstance;
import app.engage.core.task.BaseTask;
import app.engage.core.task.TaskResult;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.push.PushHandler;
import com.moengage.push.PushManager;

import java.io.File;

public class LogoutTask extends BaseTask {
    public LogoutTask(Context context){
        super(context);
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.logVerbose("LogoutTask execute() : Executing Logout task.");
            SdkInstance sdkInstance = SdkInstance.getInstance();
            Listener listener = sdkInstance.listener;
            // The listener runs before any data is cleared, so it still sees the state from before
            // logout.
            if (listener != null) {
                listener.onLogout(context);
            }

            DataStore.getInstance(context).clear();
            StorageHelper storageHelper = new StorageHelper(context);
            File rootDir = new File(storageHelper.getPath());
            // The directory is deleted only when it exists and is a directory, so a missing path
            // is skipped without error.
            if (rootDir.exists() && rootDir.isDirectory()) {
                storageHelper.deleteDirectory(rootDir);
            }
            AnalyticsHelper.getInstance(context).createSession(context, null, MoEHelper.isAppInBackground());
            PushHandler pushHandler = PushManager.getInstance().pushHandler;
            if (pushHandler != null) {
                pushHandler.registerForPushToken(context);
            }
            CoreStore store = CoreStore.getInstance(context);
            DeviceAddManager deviceAddManager = store.getDeviceAddManager();
            // While a registration is running, no second call is made, so only one is in flight at
            // a time.
            if (deviceAddManager.inProgress) {
                Logger.logVerbose("DeviceAddManager registerDevice() : Device add is already in progress, will not make another call.");
            } else {
                deviceAddManager.registerDevice(context);
            }
            Logger.logVerbose("MoEDispatcher notifyLogoutCompleteListener() : Notifying listeners");
            // This line is reached only when no earlier step threw.
            store.loggingOut = false;
            Logger.logInfo("Completed logout process");
            Logger.logVerbose("LogoutTask execute() : Completed Logout task");
        }
        catch(Exception e){
            Logger.logErrorWithThrowable("LogoutTask execute() : ", e);
        }
        return null;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public String getTag() {
        return "LOGOUT_TASK";
    }
}
