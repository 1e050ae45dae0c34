/*
 * Shows the given builder's AlertDialog when run, for posting through runOnUiThread.
 */
package com.prisalio.activities

import androidx.appcompat.app.AlertDialog

class OkCancelDialogRunnable(private val builder: AlertDialog.Builder) : Runnable {
    override fun run() {
        builder.show()
    }
}
