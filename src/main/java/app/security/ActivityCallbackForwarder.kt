/*
 * Passes message and error texts on to an optional delegate, and drops them when the delegate is
 * null.
 */
package app.security

import android.app.Activity
import app.callbacks.MessageCallbacks

internal class ActivityCallbackForwarder(
    val activity: Activity,
    val delegate: MessageCallbacks?
) : MessageCallbacks {
    val requestCode = 1000

    override fun onError(message: String?) {
        delegate?.onError(message)
    }

    override fun onMessage(message: String?) {
        delegate?.onMessage(message)
    }
}
