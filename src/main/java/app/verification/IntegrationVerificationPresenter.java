/*
 * Drives a register and unregister verification screen. A button enqueues a DeviceRequest, records
 * the pending type in requestType and shows a blocking progress dialog. When the verification
 * network task finishes, onTaskComplete chooses the message and button from that type and the HTTP
 * status, and updates the stored registration flag on success. It then dismisses the dialog on the
 * UI thread and clears requestType. Every host call casts the host to
 * IntegrationVerificationActivity.
 */
package app.verification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.moengage.integrationverifier.IntegrationVerificationActivity;

import app.engage.core.CoreStore;
import app.engage.core.DeviceRequest;
import app.engage.core.Logger;
import app.engage.core.PrefsHelper;
import app.engage.core.network.NetworkResponse;
import app.engage.core.tasks.TaskListener;
import app.engage.core.tasks.TaskManager;
import app.engage.core.task.TaskResult;

public class IntegrationVerificationPresenter implements VerificationView, TaskListener {
	public Context context;
	public VerificationHost host;

	/**
	 * Null while no request is pending; set by registerDevice or UnregisterButtonListener and
	 * cleared once a verification result is handled.
	 */
	public DeviceRequest.RequestType requestType;

	/**
	 * Registers this presenter for task completion callbacks.
	 */
	public IntegrationVerificationPresenter(Context context, VerificationHost host) {
		this.context = context;
		this.host = host;
		// From here on, until its screen is destroyed, every finished task reaches onTaskComplete,
		// not just verification tasks.
		TaskManager.getInstance().addListener(this);
	}

	@Override
	public void onTaskComplete(String taskID, TaskResult taskResult) {
		try {
			switch (taskID) {
				case "INTEGRATION_VERIFICATION_NETWORK_TASK":
					// A missing result counts as failure, so the same action is offered again: a
					// failed register shows the register message and button.
					if (taskResult.result == null) {
						if (requestType == DeviceRequest.RequestType.REGISTER_DEVICE) {
							((IntegrationVerificationActivity) host).showMessageAndButton(context.getString(
									R.string.moe_message_to_register), R.id.moeRegisterButton);
						} else if (requestType == DeviceRequest.RequestType.UNREGISTER_DEVICE) {
							((IntegrationVerificationActivity) host).showMessageAndButton(context.getString(
									R.string.moe_message_to_unregister), R.id.moeUnregisterButton);
						}
						break;
					}
					NetworkResponse networkResponse = (NetworkResponse) taskResult.result;
					// A 200 on register switches the screen to the unregister option, marks the
					// device registered and stores the time of registration.
					if (networkResponse.statusCode == 200 && requestType == DeviceRequest.RequestType.REGISTER_DEVICE) {
						((IntegrationVerificationActivity) host).showMessageAndButton(context.getString(
								R.string.moe_message_to_unregister), R.id.moeUnregisterButton);
						PrefsHelper.getInstance(context).setDeviceRegistered(true);
						PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
						long currentTimeMillis = System.currentTimeMillis();
						SharedPreferences preferences = prefsHelper.getPreferences();
						// The timestamp is written only when preferences exist; the registered
						// flag above is set either way.
						if (preferences != null) {
							preferences.edit().putLong("verfication_registration_time", currentTimeMillis).apply();
						}
					} else if (networkResponse.statusCode == 200 && requestType == DeviceRequest.RequestType.UNREGISTER_DEVICE) {
						((IntegrationVerificationActivity) host).showMessageAndButton(context.getString(
								R.string.moe_message_to_register), R.id.moeRegisterButton);
						PrefsHelper.getInstance(context).setDeviceRegistered(false);
					} else if (networkResponse.statusCode != 200 && requestType == DeviceRequest.RequestType.REGISTER_DEVICE) {
						((IntegrationVerificationActivity) host).showMessageAndButton(context.getString(
								R.string.moe_message_to_register), R.id.moeRegisterButton);
					} else if (networkResponse.statusCode != 200 && requestType == DeviceRequest.RequestType.UNREGISTER_DEVICE) {
						((IntegrationVerificationActivity) host).showMessageAndButton(context.getString(
								R.string.moe_message_to_unregister), R.id.moeUnregisterButton);
					}
					break;

				// Results of other tasks return here, leaving the dialog and requestType
				// unchanged.
				default:
					return;
			}
			((IntegrationVerificationActivity) host).runOnUiThread(new DismissProgressRunnable((IntegrationVerificationActivity) this.host));
			requestType = null;
		} catch (Exception e) {
			// Any exception, including a failed cast of the host, is logged without its stack
			// trace, and the dialog stays open.
			Logger.logError("IntegrationVerificationPresenter onTaskComplete() : ");
		}
	}

	public void registerDevice() {
		DeviceRequest request = new DeviceRequest(context, DeviceRequest.RequestType.REGISTER_DEVICE);
		CoreStore.getInstance(context).enqueue(request);
		requestType = DeviceRequest.RequestType.REGISTER_DEVICE;
		((IntegrationVerificationActivity) host).progressDialog = ProgressDialog.show((IntegrationVerificationActivity) host, "", "Registering Device for Integration Verification", true);
	}
}
