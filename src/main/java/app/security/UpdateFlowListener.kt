/*
 * Reacts to a successful app-update info lookup from Play Core. Only when the update is reported
 * as available does it start the flow through the given manager on the given activity; any other
 * availability is ignored.
 */
package app.security

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.tasks.OnSuccessListener

class UpdateFlowListener(private val client: AppUpdateManager, private val activity: Activity) : OnSuccessListener<Any> {
    override fun onSuccess(t: Any?) {
        // Throws ClassCastException if the result is not an AppUpdateInfo.
        val appUpdateInfo = t as AppUpdateInfo

        val update = appUpdateInfo.updateAvailability()

        // An available update starts an immediate (1) update flow
        if (update == AppUpdateInfo.UPDATE_AVAILABLE)
            // Request code 10201 identifies this flow's result in the activity's onActivityResult.
            client.startUpdateFlowForResult(appUpdateInfo, 1, activity, 10201)
    }

}
