/*
 * Constants for the verification screen's view ids: the root, the message and the two buttons.
 */
package app.verification;

public final class ResourceIds {
	public static final int activity_integration_verification =
			R.id.activity_integration_verification;

	public static final int message = R.id.message;

	public static final int moeRegisterButton = R.id.moeRegisterButton;

	public static final int moeUnregisterButton = R.id.moeUnregisterButton;
}
