package app.tasks

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Listener that ignores the result of a successful task
 */
object VoidSuccessListener : OnSuccessListener<Void?> {

    /**
     * Does nothing; holds no state, so one shared instance serves all tasks.
     */
    override fun onSuccess(t: Void?) {
        return
    }
}
