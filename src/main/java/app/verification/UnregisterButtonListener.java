/*
 * Click listener that starts device unregistration by doing here what the presenter's
 * registerDevice does for registration.
 */
package app.verification;

import android.app.ProgressDialog;
import android.view.View;

import com.moengage.integrationverifier.IntegrationVerificationActivity;

import app.engage.core.CoreStore;
import app.engage.core.DeviceRequest;

public class UnregisterButtonListener implements View.OnClickListener {
	public final IntegrationVerificationActivity activity;

	public UnregisterButtonListener(IntegrationVerificationActivity integrationVerificationActivity) {
		activity = integrationVerificationActivity;
	}

	@Override
	public void onClick(View v) {
		IntegrationVerificationPresenter presenter = activity.presenter;
		CoreStore.getInstance(presenter.context).enqueue(
				new DeviceRequest(presenter.context, DeviceRequest.RequestType.UNREGISTER_DEVICE));
		// onTaskComplete reads this to pick the unregister branches; if it were null, no branch
		// would match, yet the dialog would still be dismissed.
		presenter.requestType = DeviceRequest.RequestType.UNREGISTER_DEVICE;
		IntegrationVerificationActivity host = (IntegrationVerificationActivity) presenter.host;
		host.progressDialog = ProgressDialog.show(host, "", "Un-registering Device from Integration Verification", true);
	}
}
