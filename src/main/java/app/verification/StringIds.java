/*
 * Constants for the verification screen's string resources: the button labels and the prompts to
 * register or unregister.
 */
package app.verification;

public final class StringIds {
	public static final int moe_register = R.string.moe_register;

	public static final int moe_unregister = R.string.moe_unregister;

	public static final int moe_message_to_register = R.string.moe_message_to_register;

	public static final int moe_message_to_unregister = R.string.moe_message_to_unregister;
}
