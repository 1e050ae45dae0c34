/*
 * Exposes the verification screen's layout resource id as a constant.
 */
package app.verification;

public final class LayoutIds {
	public static final int activity_integration_verification =
			R.layout.activity_integration_verification;
}
