/*
 * Handles the chrome-side callbacks of the bridged WebView. JS alert, confirm and prompt go to the
 * handler first and fall back to WebChromeClient defaults when it returns null. Permission
 * requests are granted only to the origin matching the configured PWA URL, and file inputs open
 * either the image picker or the system camera. onShowFileChooser keeps the page's callback and
 * params in companion fields shared by every instance, where they remain after it returns. Storage
 * and camera permissions must be held before any picker opens; otherwise they are requested and
 * the call ends with the callback still stored.
 */
package app.webview.bridge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.callbacks.WebChromeHandler
import app.security.AppPreferences
import com.nguyenhoanglam.imagepicker.R
import com.nguyenhoanglam.imagepicker.model.Config
import com.nguyenhoanglam.imagepicker.ui.camera.CameraActivity
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * WebChromeClient providing:
 * - JS dialog interception (alert/confirm/prompt) via [WebChromeHandler], falling back
 *   to the default handling when the handler returns null
 * - Permission requests granted as requested to the web app's own origin, denied to any other.
 * - File chooser routing to `ImagePickerActivity` / native camera Intent, depending
 *   on what the WebView requested.
 *
 * Static state ([filePathCallback], [fileChooserParams], [photoFile]) is shared
 * across all [FileChooserChromeClient] instances.
 */
class FileChooserChromeClient(
    private val activity: Activity,
    private val listener: WebChromeHandler
) : WebChromeClient() {

    companion object {
        /**
         * Replaced on every onShowFileChooser call, overwriting any earlier pending callback;
         * within this class it is cleared only when the camera cannot be started.
         */
        var filePathCallback: ValueCallback<Array<Uri>>? = null
        var singleFileCallback: ValueCallback<Uri>? = null
        var fileChooserParams: FileChooserParams? = null

        // Camera capture target, shared by all instances.
        var photoFile: File? = null
    }

    /**
     * Creates an empty JPEG file in the app's external Pictures directory and records it in the
     * companion photoFile. The name is JPEG_ plus a yyyyMMdd_HHmmss timestamp and a fixed suffix,
     * and createTempFile adds random digits before .jpg, so two captures in the same second still
     * get distinct files. If getExternalFilesDir returns null, createTempFile uses the default
     * temporary directory; an IOException propagates to the caller.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_" + "Acme"
        val storageDir: File? = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir).also {
            photoFile = it
        }
    }

    override fun onJsConfirm(webView: WebView?, url: String?, message: String?, jsResult: JsResult?): Boolean {
        // The handler returns a nullable Boolean: true or false decides the result, while null
        // hands the dialog to the default WebChromeClient handling. The same rule holds for alert
        // and prompt below.
        return listener.onJsConfirm(webView, url, message, jsResult) ?: super.onJsConfirm(webView, url, message, jsResult)
    }

    override fun onJsAlert(webView: WebView?, url: String?, message: String?, jsResult: JsResult?): Boolean {
        return listener.onJsAlert(webView, url, message, jsResult) ?: super.onJsAlert(webView, url, message, jsResult)
    }

    override fun onJsPrompt(webView: WebView?, url: String?, message: String?, defaultValue: String?, jsPromptResult: JsPromptResult?): Boolean {
        return listener.onJsPrompt(webView, url, message, defaultValue, jsPromptResult) ?: super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Below Lollipop the request is neither granted nor denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val app = Uri.parse(AppPreferences.getPwaUrl())
            // Scheme and authority must both match the PWA URL. Authority includes user info and
            // port, so an origin with an explicit port does not match a URL that omits it. On a
            // match, every requested resource is granted at once.
            if (request.origin.scheme == app.scheme && request.origin.authority == app.authority) request.grant(request.resources)
            else request.deny()
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // Stored before the permission check, so the callback stays pending when the method
        // returns early for missing permissions.
        filePathCallback = callback
        fileChooserParams = params

        var hasPermission = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is missing, both are requested with request code 3020 and no
            // picker is opened on this call.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
                hasPermission = false
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    3020
                )
            }
        }

        // Returning true claims the chooser even when nothing opens, so the page's input is left
        // to the stored callback rather than to default handling.
        if (!hasPermission || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true
        }

        if (!params.isCaptureEnabled) {
            var supportsWhatsApp = false
            // The accept type image/whatsapp switches the picker's folder title and folder name
            // pattern below.
            for (acceptType in params.acceptTypes) {
                if (acceptType == "image/whatsapp") {
                    supportsWhatsApp = true
                    break
                }
            }

            // Several fields are set twice, and the later assignments in the overrides block win.
            // The picker therefore ends with toolbar color #9900D7, single selection, a camera
            // tile shown, and a folder title chosen by supportsWhatsApp.
            val config = Config()
            val resources = activity.resources

            // Colors
            config.toolbarColor = "#212121"
            config.statusBarColor = "#000000"
            config.toolbarTextColor = "#FFFFFF"
            config.toolbarIconColor = "#FFFFFF"
            config.progressBarColor = "#4CAF50"
            config.backgroundColor = "#424242"
            config.indicatorColor = "#1976D2"

            config.cameraOnly = false
            config.multipleMode = true
            config.folderMode = true
            config.showCamera = false
            config.keepScreenOn = true
            config.maxSize = Int.MAX_VALUE

            // Strings
            config.doneTitle = resources.getString(R.string.imagepicker_action_done)
            config.folderTitle = resources.getString(R.string.imagepicker_title_folder)
            config.imageTitle = resources.getString(R.string.imagepicker_title_image)

            config.rootDirectoryName = Config.ROOT_DIR_DCIM

            // Application label, "Camera" when the app info can't be read
            val packageManager = activity.packageManager
            var info: ApplicationInfo? = null
            try {
                info = packageManager.getApplicationInfo(activity.applicationContext.packageName ?: "", 0)
            } catch (e: PackageManager.NameNotFoundException) {
            }
            // If the lookup throws NameNotFoundException, info stays null and the directory name
            // falls back to Camera.
            config.directoryName = (if (info != null) packageManager.getApplicationLabel(info) else "Camera") as String
            config.alwaysShowDoneButton = false
            config.selectedImages = ArrayList()

            // Overrides for this picker
            config.folderMode = true
            config.folderTitle = if (supportsWhatsApp) "Poll from WhatsApp" else "Select image"
            config.folderNamePattern = if (supportsWhatsApp) "%WhatsApp%" else ""
            config.toolbarColor = "#9900D7"
            config.multipleMode = false
            config.showCamera = true

            // Request code
            config.requestCode = 10004

            val intent: Intent
            val requestCode: Int

            if (!config.cameraOnly) {
                intent = Intent(activity, ImagePickerActivity::class.java).apply {
                    putExtra("ImagePickerConfig", config)
                }
                // Both arms of the conditional yield config.requestCode, so the picker is started
                // with request code 10004.
                requestCode = if (config.requestCode == 100) 100 else config.requestCode
            } else {
                requestCode = if (config.requestCode == 100) 100 else config.requestCode
                intent = Intent(activity, CameraActivity::class.java).apply {
                    putExtra("ImagePickerConfig", config)
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
            }

            if (!config.cameraOnly) {
                activity.startActivityForResult(intent, requestCode)
            } else {
                activity.overridePendingTransition(0, 0)
                activity.startActivityForResult(intent, requestCode)
            }
            return true
        } else {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE; in
            // that case, as with an IOException from createImageFile, control falls through to
            // answering the page empty.
            if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                // This local shadows the companion photoFile, which createImageFile sets as well.
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                } catch (ex: IOException) {
                    // no photo file, so no capture is started
                }
                if (photoFile != null) {
                    val photoURI = FileProvider.getUriForFile(
                        activity,
                        "com.prisalio.provider",
                        photoFile
                    )
                    // EXTRA_OUTPUT makes the camera app write the full-size photo into the file
                    // shared through FileProvider under the given authority; the result comes back
                    // with request code 10002.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    activity.startActivityForResult(takePictureIntent, 10002)
                    return true
                }
            }
            // No camera app or no file to capture into: the page's file input is answered empty
            callback.onReceiveValue(null)
            // A ValueCallback may be answered only once, so the shared reference is dropped after
            // use.
            filePathCallback = null
            return true
        }
    }
}
