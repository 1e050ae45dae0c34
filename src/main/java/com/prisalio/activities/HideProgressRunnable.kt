/*
 * Closes the current progress screen when run, for delayed posting.
 */
package com.prisalio.activities

object HideProgressRunnable : Runnable {
    override fun run() {
        ProgressActivity.hide()
    }
}
