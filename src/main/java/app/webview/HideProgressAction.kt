/*
 * Runnable that hides the progress screen through ProgressActivity.
 */
package app.webview

import com.prisalio.activities.ProgressActivity

internal object HideProgressAction : Runnable {
    override fun run() {
        ProgressActivity.hide()
    }
}
