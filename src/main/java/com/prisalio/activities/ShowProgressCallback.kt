/*
 * Makes the current progress screen visible and dismissable with back.
 */
package com.prisalio.activities

object ShowProgressCallback : () -> Unit {
    override fun invoke() {
        ProgressActivity.instance?.dismissable = true
        ProgressActivity.instance?.setVisible(true)
    }
}
