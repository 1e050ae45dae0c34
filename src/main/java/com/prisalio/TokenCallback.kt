/*
 * Adapts an instance-id Task to a (String?) callback. Failure yields null; success yields the
 * token, or null when the result is null.
 */
package com.prisalio

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

class TokenCallback(private val callback: (String?) -> Unit) : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) return callback(null)
        callback(task.result?.token)
    }
}
