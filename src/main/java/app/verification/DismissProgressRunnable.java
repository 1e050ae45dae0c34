/*
 * Runnable that dismisses the activity's progress dialog when the UI thread runs it; if no dialog
 * was ever shown, it does nothing.
 */
package app.verification;

import android.app.ProgressDialog;

import com.moengage.integrationverifier.IntegrationVerificationActivity;

public class DismissProgressRunnable implements Runnable {
	public final IntegrationVerificationActivity activity;

	public DismissProgressRunnable(IntegrationVerificationActivity integrationVerificationActivity) {
		this.activity = integrationVerificationActivity;
	}

	@Override
	public void run() {
		ProgressDialog progressDialog = activity.progressDialog;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
