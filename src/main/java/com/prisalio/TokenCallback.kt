package com.prisalio

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import g.d.d.w.q

class TokenCallback(private val callback: (String?) -> Unit) : OnCompleteListener<q> {
    override fun onComplete(task: Task<q>) {
        // A failed task still calls back, with null, so the caller always hears once.
        if (!task.isSuccessful) return callback(null)
        callback(task.result?.a())
    }
}
