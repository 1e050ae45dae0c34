/*
 * Click listener that starts device registration through the activity's presenter, which enqueues
 * the request and shows a progress dialog.
 */
package app.verification;

import android.view.View;

import com.moengage.integrationverifier.IntegrationVerificationActivity;

public class RegisterButtonListener implements View.OnClickListener {
	public final IntegrationVerificationActivity activity;

	public RegisterButtonListener(IntegrationVerificationActivity integrationVerificationActivity) {
		this.activity = integrationVerificationActivity;
	}

	@Override
	public void onClick(View view) {
		activity.presenter.registerDevice();
	}
}
