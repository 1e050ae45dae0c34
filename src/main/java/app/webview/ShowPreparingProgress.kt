/*
 * Shows a preparing message and makes the progress activity visible when an instance exists.
 */
package app.webview

import com.prisalio.activities.ProgressActivity

internal object ShowPreparingProgress: () -> Unit{
    override fun invoke() {
        ProgressActivity.showMessage("Preparing ...")
        ProgressActivity.instance?.setVisible(true)

    }
}
