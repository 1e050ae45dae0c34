/*
 * Starts one background registration through CoreStore's queue and stores the outcome in
 * PrefsHelper. inProgress lets other code see whether a registration is still pending.
 */
package app.engage.core;

import android.content.Context;

import app.engage.core.network.NetworkResponse;
import app.engage.core.task.TaskResult;

/**
 * Registers the device with the engagement server in the background and records whether that
 * worked. inProgress is true while a registration runs.
 */
public class DeviceAddManager {
    public volatile boolean inProgress;

    public void registerDevice(Context context){
        // Set before enqueuing, so it also reads true while the task waits in the queue.
        inProgress = true;
        CoreStore.getInstance(context).enqueue(new DeviceRequest(context, DeviceRequest.RequestType.REGISTER_DEVICE) {
            @Override
            public TaskResult execute() {
                try {
                    TaskResult taskResult = super.execute();
                    NetworkResponse response = (NetworkResponse) taskResult.result;
                    // Only status 200 counts as registered. A null response (no answer) or a
                    // status such as 201 stores false.
                    PrefsHelper.getInstance(context).setDeviceRegistered(response != null && response.statusCode == 200);
                    return taskResult;
                }
                finally {
                    // finally clears the flag even when the request throws.
                    inProgress = false;
                }
            }

            // Its own tag, so the verification screen does not take it for one of its requests.
            @Override
            public String getTag() {
                return "DEVICE_ADD";
            }
        });
    }
}
