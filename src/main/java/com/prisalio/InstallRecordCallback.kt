/*
 * Links an advertising-id lookup to an earlier sign-in Task and turns them into a Firestore write.
 * The id it receives is stored in AppPreferences. If a "device_gpid" preference exists and the
 * sign-in task succeeded, an installs document named by that preference value is written.
 */
package com.prisalio

import android.webkit.ValueCallback
import app.tasks.FailureListener
import app.tasks.VoidSuccessListener
import app.security.AppPreferences
import com.google.android.gms.tasks.Task

class InstallRecordCallback(private val task: Task<*>) : ValueCallback<String?> {

    override fun onReceiveValue(value: String?) {
        if (value != null) {
            AppPreferences.deviceGpid = value

            val seenInstallPref = AppPreferences.sharedPreferences.getString("device_gpid", null)

            if (seenInstallPref != null) {
                // The payload always carries "seen" as epoch milliseconds in text. "uid" is added
                // only when a profile with a non-null guid exists.
                val payload = hashMapOf("seen" to System.currentTimeMillis().toString())
                        .apply { AppPreferences.userProfile?.guid?.let { put("uid", it) } }

                // Record this install in Firestore once authentication succeeded
                if (task.isSuccessful) {
                    try {
                        PrisalioApplication.firestore
                                .collection("installs")
                                .document(seenInstallPref)
                                .set(payload)
                                .addOnSuccessListener(VoidSuccessListener)
                                .addOnFailureListener(FailureListener)
                    } catch (e: Exception) {
                        // ignored
                    }
                }
            }
        }
    }
}
