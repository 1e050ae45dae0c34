/*
 * Listener for a height reported by web content and for retry requests.
 */
package app.callbacks

/**
 * Callbacks received from the JavaScript bridge
 */
interface ResizeCallbacks {
    fun onResize(height: Float)

    fun onRetryConnection()
}
