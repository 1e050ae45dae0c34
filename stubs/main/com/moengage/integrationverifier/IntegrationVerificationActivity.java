// Stand-in for the engagement SDK's integration verification screen: shows whether this device is
// registered with the engagement server and offers to register or unregister it; the app's own
// app.verification presenter and button listeners do the requests.
package com.moengage.integrationverifier;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.engage.core.PrefsHelper;
import app.engage.core.tasks.TaskManager;
import app.verification.IntegrationVerificationPresenter;
import app.verification.LayoutIds;
import app.verification.RegisterButtonListener;
import app.verification.ResourceIds;
import app.verification.StringIds;
import app.verification.UnregisterButtonListener;
import app.verification.VerificationHost;

public class IntegrationVerificationActivity extends AppCompatActivity implements VerificationHost {
	public IntegrationVerificationPresenter presenter;
	/** The progress dialog shown while a request runs. */
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_integration_verification);
		presenter = new IntegrationVerificationPresenter(this, this);
		findViewById(ResourceIds.moeRegisterButton).setOnClickListener(new RegisterButtonListener(this));
		findViewById(ResourceIds.moeUnregisterButton).setOnClickListener(new UnregisterButtonListener(this));
		SharedPreferences preferences = PrefsHelper.getInstance(this).getPreferences();
		if (preferences != null && preferences.getBoolean("PREF_KEY_DEVICE_REGISTERED", false)) {
			showMessageAndButton(getString(StringIds.moe_message_to_unregister), ResourceIds.moeUnregisterButton);
		} else {
			showMessageAndButton(getString(StringIds.moe_message_to_register), ResourceIds.moeRegisterButton);
		}
	}

	/** The presenter stops listening for task results with its screen. */
	@Override
	protected void onDestroy() {
		TaskManager.getInstance().removeListener(presenter);
		super.onDestroy();
	}

	/** Shows the message and the given button (register or unregister), hiding the other; safe from any thread. */
	public void showMessageAndButton(final String message, final int buttonId) {
		runOnUiThread(() -> {
			((TextView) findViewById(ResourceIds.message)).setText(message);
			findViewById(ResourceIds.moeRegisterButton).setVisibility(
					buttonId == ResourceIds.moeRegisterButton ? View.VISIBLE : View.GONE);
			findViewById(ResourceIds.moeUnregisterButton).setVisibility(
					buttonId == ResourceIds.moeUnregisterButton ? View.VISIBLE : View.GONE);
		});
	}
}
