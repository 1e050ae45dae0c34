/*
 * Shares an image with text by having the app's printer controller load a page and return a
 * Bitmap, which is saved as a PNG and sent through a chooser. The controller's pageLoadingState
 * flags a load in progress. The completion callback is stored as the controller's pendingCallback
 * for whichever code produces the Bitmap. If a WhatsApp package is given and installed, the share
 * intent targets that app.
 */
package app.security

import android.app.Activity
import android.accounts.NetworkErrorException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import app.webview.LoadUrlTask
import app.webview.StopLoadingTask
import com.prisalio.PrisalioApplication
import java.io.File
import java.io.FileOutputStream

object ShareHelper {

    @JvmStatic
    fun shareImageWithText(
            title: String?,
            content: String,
            activity: Activity,
            url: String,
            whatsAppPackage: String?) {

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "image/*"
            putExtra(Intent.EXTRA_TEXT, content)
        }


        val pm = activity.packageManager
        // If getPackageInfo cannot find the package, the preference is dropped, so the chooser
        // lists every matching app.
        var preferWhatsApp = whatsAppPackage != null
        try {
            if (whatsAppPackage != null) pm.getPackageInfo(whatsAppPackage, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            preferWhatsApp = false
        }
        if (preferWhatsApp) {
            shareIntent.setPackage(whatsAppPackage)
        }

        // Lets the receiving app read the FileProvider content URI added later.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Without a printer controller nothing is loaded or shared.
        PrisalioApplication.printerController?.let { controller ->
            (controller.context as Activity).runOnUiThread(StopLoadingTask(controller)).also { controller.pageLoadingState = false }

            //Define Callback
            val callback: ValueCallback<Any> = object : ValueCallback<Any> {
                override fun onReceiveValue(image: Any?) {
                    // A non-null value of any other type throws ClassCastException here, and null
                    // shares nothing.
                    image as Bitmap?

                    if (image != null) { // Save this bitmap to a file.

                        // The file name is the same on every call, so each share overwrites the
                        // previous image.
                        val cachePath = File(activity.externalCacheDir.toString() + "/whatsappshare.png")
                        val out = FileOutputStream(cachePath)
                        image.compress(Bitmap.CompressFormat.PNG, 70, out)
                        out.flush()
                        out.close()
                        // The authority must match a FileProvider declared for the app, or
                        // getUriForFile throws IllegalArgumentException.
                        val uri = FileProvider.getUriForFile(
                                controller.context,
                                "com.prisalio.provider",
                                cachePath
                        )
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        activity.startActivity(Intent.createChooser(shareIntent, title ?: "Share"))
                    }
                }
            }

            if (controller.pageLoadingState) {
                throw NetworkErrorException("An instance of url is already being processed")
            }

            controller.pageLoadingState = true;
            (controller.context as Activity).runOnUiThread(LoadUrlTask(controller, url))

            controller.pendingCallback = callback;
        }
    }
}
