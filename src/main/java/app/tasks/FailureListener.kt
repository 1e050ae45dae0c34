package app.tasks

import com.google.android.gms.tasks.OnFailureListener

/**
 * Listener that ignores task failures
 */
object FailureListener : OnFailureListener {

    /**
     * Drops the exception; nothing is logged, rethrown or reported.
     */
    override fun onFailure(e: Exception) {
        return
    }
}
