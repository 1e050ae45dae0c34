/*
 * Listener receiving either a message text or an error text, both nullable.
 */
package app.callbacks

interface MessageCallbacks {
    fun onMessage(message: String?)

    fun onError(error: String?)
}
