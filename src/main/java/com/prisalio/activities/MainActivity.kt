/*
 * Hosts the app's single-page web app in a bridged WebView and routes native events into it.
 * Launch, deep-link and share intents are turned into a start URL by resolveIntentUrl, then loaded
 * through BridgeWebView.loadPage with an integer page key. onPageFinished reads that key back to
 * decide which window.Aragorn function to call next. The share flow fills the poll field first and
 * then loads the authoring page with key 2000, which injects that poll. Activity results,
 * permission replies, JS dialogs, URL overrides, back presses and connectivity broadcasts all feed
 * the same web container, and the file chooser callbacks are static fields on
 * FileChooserChromeClient.
 */
package com.prisalio.activities

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.Window
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.wrappers.InstantApps
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.prisalio.PrisalioApplication
import com.prisalio.R
import com.prisalio.dto.PrisalioPoll
import com.prisalio.dto.PrisalioPollMediaPopup
import com.prisalio.dto.PhoneContact
import com.prisalio.services.SmsBroadcastReceiverService
import com.moe.pushlibrary.MoEHelper
import com.nguyenhoanglam.imagepicker.model.Image
import app.base.BaseActivity
import app.callbacks.MessageCallbacks
import app.callbacks.WebChromeHandler
import app.callbacks.WebViewCallbacks
import app.security.AppPreferences
import app.security.NetworkType
import app.jsbridge.NativeBridge
import app.webview.WebViewController
import app.webview.bridge.BridgeWebView
import app.webview.bridge.FileChooserChromeClient
import app.shared.text.phone.getPhone
import java.io.ByteArrayOutputStream
import java.util.regex.Pattern

class MainActivity : BaseActivity(), MessageCallbacks, WebViewCallbacks, WebChromeHandler {

    /**
     * Created in onCreate before resolveIntentUrl runs, because the share branch of that method
     * dereferences it with !!.
     */
    private var webContainer: BridgeWebView? = null
    /**
     * Shown during share handling and hidden again in onPageFinished after any page finishes
     * loading.
     */
    private var splashImage: ImageView? = null
    /**
     * Pending poll payload, written by the text-share branch or by ImageShareRunnable on a worker
     * thread. It is read only when a page finishes with key 2000, and checkNotNull fails if it is
     * still null then.
     */
    private var poll: PrisalioPoll? = null
    /**
     * Set to true by the share branch of resolveIntentUrl so that onCreate does not overwrite the
     * authoring page with the default URL, then reset to false there.
     */
    private var skipInitialLoad = false
    private val networkReceiver: BroadcastReceiver = NetworkChangeReceiver()
    /**
     * Assigned only in onCreate, so onRetryConnection must not run before onCreate or the lateinit
     * read throws.
     */
    private lateinit var url: String

    override fun onRetryConnection() {
        // If the network type cannot be resolved, the result is treated as UNKNOWN, and because
        // that is not OFFLINE the reload still happens.
        val networkType = try {
            NetworkType.resolve(this)
        } catch (e: Exception) {
            NetworkType.UNKNOWN
        }
        if (networkType != NetworkType.OFFLINE) {
            this@MainActivity.runOnUiThread(Runnable {
                webContainer?.loadPage(url, 0)
            })
        }
    }

    override fun captureScreenshot(message: String?) {
        Log.e("MainActivity", message)
    }

    override fun onNavigate(url: String?) {
        runOnUiThread(Runnable {
            webContainer?.loadPage(url, 3)
        })
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?, pageKey: Int) {

        if(AppPreferences.isUserLoggedIn() == false) {
            if(!InstantApps.isInstantApp(this)) {
                val uri = Uri.parse(url)
                if(uri.path != "" && uri.path != "/" && uri.scheme != "file")
                    webContainer?.loadPage(AppPreferences.getPwaUrl(), 0)
            }
        }
    }

    /**
     * The logged-in flag is cleared before startSmsListener runs, because that method only starts
     * the SMS retriever when the user is logged out.
     */
    override fun onLogout() {
        MoEHelper.getInstance(this).logoutUser()
        AppPreferences.setUserLoggedIn(false)
        AppPreferences.removePreference("user_profile_data")
        AppPreferences.removePreference("user_auth_token")
        AppPreferences.removePreference("user_auth_fb_token")
        runOnUiThread(Runnable {
            // The load goes straight to the WebView rather than through loadPage, so no page key
            // is attached to it.
            webContainer?.webView?.loadUrl(AppPreferences.getNonLoggedInPwaUrl())
        })
        startSmsListener()
    }

    override fun closeActivity() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.activity_main)

        // Light status bar icons are applied only on API 23 and above, where the flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        splashImage = findViewById<ImageView>(R.id.splashImage)

        // Hide the action bar
        getSupportActionBar()?.hide()

        val webView = findViewById<WebView>(R.id.componentWebContainer)
        this.webContainer = BridgeWebView(this, webView, this, this)
        val webPrinter = findViewById<WebView>(R.id.componentPrinterView)

        // A second, separate WebView is wrapped for printing and published as a global on the
        // application class.
        PrisalioApplication.printerController = WebViewController(webPrinter, this)

        // Instant apps always start at the logged-out URL. Otherwise an intent URL wins, and the
        // saved PWA URL is the fallback when resolveIntentUrl returns null, which it always does
        // for shares.
        this.url = if (InstantApps.isInstantApp(this)) {
            AppPreferences.getNonLoggedInPwaUrl()
        } else {
            resolveIntentUrl(intent) ?: AppPreferences.getPwaUrl()
        }

        // resolveIntentUrl has to run before this check, because its share branch is what sets
        // skipInitialLoad.
        if (!skipInitialLoad) {
            this.webContainer?.loadPage(this.url, 0)
        } else {
            skipInitialLoad = false
        }

        startSmsListener()
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(networkReceiver)
        } catch (e: Exception) { /* receiver may not be registered */ }
        super.onDestroy()
    }

    /**
     * Only intents that resolve to a URL trigger a load, and that load uses key 2. Share intents
     * return null here, but their own branch still loads the authoring page.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent != null) {
            val url = resolveIntentUrl(intent)
            if (url != null) {
                this@MainActivity.webContainer!!.loadPage(url, 2)
            }
        }

        super.onNewIntent(intent)
    }

    /**
     * Request 3020 resumes a pending file chooser. If no grant is denied, including the case of an
     * empty results array, the chooser is reopened with the stored callback and params. Otherwise
     * both callbacks receive null and are cleared, which releases the page's file input.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            3020 -> {
                val chromeClient = this@MainActivity.webContainer!!
                var openFileChooser = true

                if (3020 == requestCode) {
                    openFileChooser = !grantResults.contains(PackageManager.PERMISSION_DENIED)
                }
                if (openFileChooser) {
                    chromeClient.chromeClient.onShowFileChooser(chromeClient.webView,
                            FileChooserChromeClient.filePathCallback!!, FileChooserChromeClient.fileChooserParams!!)
                } else {
                    FileChooserChromeClient.filePathCallback?.onReceiveValue(null)
                    FileChooserChromeClient.singleFileCallback?.onReceiveValue(null)
                    FileChooserChromeClient.singleFileCallback = null
                    FileChooserChromeClient.filePathCallback = null
                }
            }

            else -> { super.onRequestPermissionsResult(requestCode, permissions, grantResults) }
        }
    }

    /**
     * Listens for connectivity broadcasts only after the activity resumes. onDestroy unregisters
     * the receiver inside a try block.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkReceiver, intentFilter)
    }

    /**
     * Returning true tells the WebView the app shows the dialog itself. The page's script stays
     * blocked until confirm or cancel is called, and the cancel listener covers a dismissal
     * without a button press.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, jsResult: JsResult?): Boolean? {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(message)
        builder.setPositiveButton("Okay", object: android.content.DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                jsResult?.confirm()
            }
        })
        builder.setOnCancelListener(object: DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                jsResult?.cancel()
            }
        })

        // The builder is created on the calling thread but shown on the UI thread.
        this.runOnUiThread(ShowAlertRunnable(builder))

        return true
    }

    /**
     * Yes confirms, while No and an outside dismissal both cancel, so the page's confirm() gets
     * true or false.
     */
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, jsResult: JsResult?): Boolean? {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(message)
        builder.setPositiveButton("Yes", object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                jsResult?.confirm()
            }
        })
        builder.setNegativeButton("No", object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                jsResult?.cancel()
            }
        })
        builder.setOnCancelListener(object: DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                jsResult?.cancel()
            }
        })

        this.runOnUiThread(ShowConfirmRunnable(builder))

        return true
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, jsResult: JsPromptResult?): Boolean? {

        return null
    }
    /**
     * Key 3, which onNavigate uses, reports the loaded URL back to the page as an escaped literal.
     * Key 2000 injects the pending poll. The splash is hidden after every finished load, whatever
     * the key.
     */
    override fun onPageFinished(view: WebView?, url: String?, pageKey: Int) {

        when (pageKey) {
            3 -> {
                webContainer?.loadPage("javascript:window.Aragorn.onRequestedUrlLoadComplete(" + toJsStringLiteral(url.toString()) + ")", 1)
            }
            2000 -> {
                // The Gson output is a JSON object literal, so it is embedded raw inside
                // JSON.stringify and the page receives it as a string.
                val content = Gson().toJson(checkNotNull(this.poll))

                webContainer?.loadPage("javascript:window.Aragorn.authorNewPoll(JSON.stringify(" + content + "))", 1)
            }
        }

        this.splashImage?.visibility = View.GONE
    }

    override fun onUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrl(view: WebView?, request: WebResourceRequest?): Boolean {
        var isAppInstalled = false

        if (request?.url.toString().startsWith("whatsapp:")) {
            val packageManager = packageManager

            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, and that
                // exception is the installed check.
                packageManager.getPackageInfo("com.whatsapp", 0)
                isAppInstalled = true
            } catch (e: PackageManager.NameNotFoundException) {
                isAppInstalled = false
            }

            if (isAppInstalled) {
                val sendIntent = Intent("android.intent.action.VIEW")
                sendIntent.data = Uri.parse(request?.url.toString())

                try {
                    startActivity(sendIntent)
                } catch (e: Exception) {
                    // Ignored
                }

                return true
            }
        }
        else if (request?.url.toString().startsWith("truecallersdk:")) {
            val packageManager = packageManager

            try {
                packageManager.getPackageInfo("com.truecaller", 0)
                isAppInstalled = true
            } catch (e: PackageManager.NameNotFoundException) {
                isAppInstalled = false
            }

            if (isAppInstalled) {
                val sendIntent = Intent("android.intent.action.VIEW")
                sendIntent.data = Uri.parse(request?.url.toString())

                try {
                    // Uses request code 10001, which onActivityResult answers by calling the
                    // page's verification function.
                    startActivityForResult(sendIntent, 10001)
                } catch (e: Exception) {
                    // Ignored
                }

                return true
            }
        }

        else if (request?.url.toString().startsWith("market:")) {
            val uri = Uri.parse(request?.url.toString())
            var packageId = uri.getQueryParameter("id")

            // Only market links whose id query parameter appears in the whitelist are handed to
            // the store. A link with no id gives null, which is not matched.
            if (AppPreferences.whitelistedMarketPackages.contains(packageId)) {
                try {
                    val intent = Intent()
                    intent.setAction(Intent.ACTION_VIEW)
                    intent.data = uri
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No app can handle the market link
                }

                return true
            }

        } else if (request?.url.toString().startsWith("https:") || request?.url.toString().startsWith("http:")) {
            val uri = Uri.parse(request?.url.toString())

            // Entries have the form "host:path1;path2"; matching URLs are not loaded in the web view
            val blacklistedSites = AppPreferences.blacklistedUrls

            for (url in blacklistedSites) {
                val data = url.split(":")
                val host = data[0]
                var firstPathSegments = if (data.size == 2) data[1].split(";") else null

                if (uri.host.toString().endsWith(host) && firstPathSegments != null) {
                    var isBlacklisted = false
                    firstPathSegments.forEach {
                        firstPathSegment ->
                        if(uri.path.toString().startsWith(firstPathSegment)) {
                            isBlacklisted = true
                            return@forEach
                        }
                    }
                    if (isBlacklisted) {
                        return true
                    }
                }
            }
            // An http or https URL that matches no entry is left to the WebView.
            return false
        } else {
            // Any other scheme, including a null request, which stringifies to "null", shows a
            // toast and is logged to Crashlytics.
            Toast.makeText(this, "URL Scheme not supported", Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().log("Unsupported URL Scheme ${request?.url}")
        }

        return true
    }

    /**
     * Each request code maps to one page action. The 10002 and 10004 branches return early and
     * skip super, while every other branch falls through to super.onActivityResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10001) {
            this.webContainer?.loadPage("javascript:window.Aragorn.verifyTruecallerUser()", 1)
        }

        else if (requestCode == 2310) {
            this@MainActivity.webContainer?.loadPage("javascript:window.Aragorn.closePopup()", 1)
        }
        else if(requestCode == 10002) {
            // On success the camera output file recorded in FileChooserChromeClient.photoFile goes
            // to whichever callback is set. This path returns before the reset below.
            if(resultCode == RESULT_OK) {
                if (FileChooserChromeClient.filePathCallback == null) {
                    return
                }
                var fileUri = Uri.fromFile(FileChooserChromeClient.photoFile)
                FileChooserChromeClient.filePathCallback?.onReceiveValue(arrayOf(fileUri))
                FileChooserChromeClient.singleFileCallback?.onReceiveValue(fileUri)
                return
            }
            else if (resultCode == RESULT_CANCELED) {
                FileChooserChromeClient.singleFileCallback?.onReceiveValue(null)
                FileChooserChromeClient.filePathCallback?.onReceiveValue(null)
            }

            //Reset the values
            FileChooserChromeClient.singleFileCallback = null
            FileChooserChromeClient.filePathCallback = null
            return
        }

        else if(requestCode == 10004) {
            if(resultCode == RESULT_OK) {
                if(data != null) {
                    //Get images array from ImagePicker
                    var images: List<Image>? = data.getParcelableArrayListExtra<Image>("ImagePickerImages")
                    var imageObject = images?.get(0)
                    var imageUri: Uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageObject?.id.toString())
                    FileChooserChromeClient.filePathCallback?.onReceiveValue(arrayOf(imageUri))
                    FileChooserChromeClient.singleFileCallback?.onReceiveValue(imageUri)
                }
                else {
                    // When the result is OK but carries no data, the multi-file callback gets an
                    // empty array instead of null.
                    FileChooserChromeClient.singleFileCallback?.onReceiveValue(null)
                    FileChooserChromeClient.filePathCallback?.onReceiveValue(arrayOf())
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                FileChooserChromeClient.singleFileCallback?.onReceiveValue(null)
                FileChooserChromeClient.filePathCallback?.onReceiveValue(null)
            }

            //Reset the values
            FileChooserChromeClient.singleFileCallback = null
            FileChooserChromeClient.filePathCallback = null
            return
        }

        else if (requestCode == 2042 && resultCode == RESULT_OK) {
            // The credential id is passed through getPhone(10) and inserted between single quotes
            // in the autofill call.
            val credential = data!!.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
            this.webContainer?.loadPage(
                "javascript:window.Aragorn.autoFillPhoneNumber('" + credential?.id!!.getPhone(
                    10
                ) + "')", 1
            )
        }

        else if (requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                // Get the URI and query the content provider for the phone number
                val contactUri = data?.data
                // Query the number and the display name columns
                val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)
                if (contactUri != null) {
                    // Each row yields one contact. Spaces are stripped from the number before
                    // getPhone(10) is applied.
                    val cursor = contentResolver.query(contactUri, projection, null, null, null)
                    var contactList = mutableListOf<PhoneContact>()

                    // If the cursor returned is valid, get the phone number
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            val idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                            val number = cursor.getString(idx)

                            // Get rid of any spaces in the phone number
                            val trimmedPhone = number.replace(" ", "")
                            val phoneNumber = trimmedPhone.getPhone(10)
                            val idx2 = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                            val contactName = cursor.getString(idx2)

                            contactList.add(PhoneContact(contactName, phoneNumber))
                        }
                        cursor.close()
                    }

                    // The JSON list is wrapped once more as a string literal, so the page callback
                    // named by NativeBridge.contactCallback receives a JSON string. No call is
                    // made if that name or the container is null.
                    var content = toJsStringLiteral(Gson().toJson(contactList))

                    val webViewCallback = NativeBridge.contactCallback
                    val parentComponent: BridgeWebView? = this.webContainer

                    if(webViewCallback != null && parentComponent != null) {
                        parentComponent.loadPage("javascript:window.Aragorn.${webViewCallback}($content)", 1)
                    }
                }
            }
        }

        else if(requestCode == 2002) {
            if (resultCode == RESULT_OK) {
                val bundle: Bundle? = data?.extras

                // To get specific value using key
                if (bundle != null) {
                    val contactList = mutableListOf<PhoneContact>()
                    val contacts: List<String> = bundle["result"] as ArrayList<String>

                    contacts.forEach {
                        // Each entry is split on semicolons and the second field is taken as the
                        // number. For example, "Ann;98 765 43210" becomes "9876543210" before
                        // getPhone(10); the contact name is left null.
                        var phoneNumber = it.split(";")[1]
                        val pattern = Pattern.compile("\\s")
                        val matcher = pattern.matcher(phoneNumber)
                        phoneNumber = matcher.replaceAll("")
                        contactList.add(PhoneContact(null, phoneNumber.getPhone(10)))
                    }

                    var content = toJsStringLiteral(Gson().toJson(contactList))

                    val webViewCallback = NativeBridge.contactCallback
                    val parentComponent: BridgeWebView? = this.webContainer

                    if(webViewCallback != null && parentComponent != null) {
                        parentComponent.loadPage("javascript:window.Aragorn.${webViewCallback}($content)", 1)
                    }
                }
            }
        }

        else if(2003==requestCode) {
            val parentComponent: BridgeWebView? = this.webContainer
            var callBackName = ""
            if(data != null) {
                // The function name comes from the result extra under the same key that
                // onLaunchWebScreen sets, and it is appended after window.Aragorn. unchanged.
                callBackName = if(data.getStringExtra("web_view_call_back")==null) "" else data.getStringExtra("web_view_call_back")!!
            }
            parentComponent?.loadPage("javascript:window.Aragorn.${callBackName}", 1)
        }


        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Opens the secondary web screen with request code 2003. The single-top flag avoids stacking a
     * new copy when one is already on top.
     */
    override fun onLaunchWebScreen(url: String?, callback: String?, showToolBar: Boolean, closeOnBackPressed: Boolean) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("web_view_url", url)
        intent.putExtra("web_view_call_back", callback)
        intent.putExtra("show_tool_bar", showToolBar)
        intent.putExtra("close_web_view_on_back_pressed", closeOnBackPressed)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivityForResult(intent, 2003)
    }

    /**
     * Request code 2310 makes onActivityResult tell the page to close its popup when the modal
     * returns.
     */
    override fun onShowPollPopup(popup: PrisalioPollMediaPopup?) {
        val intent = Intent(this, ModalPopupActivity::class.java)
        intent.putExtra("data", popup)
        startActivityForResult(intent, 2310)
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_in)
    }

    /**
     * Back first walks the container's own recorded history. With no history, a URL ending in
     * /home exits the activity, a logged-in user is sent to /home, and anyone else exits.
     */
    override fun onBackPressed() {

        val webView = webContainer!!

        val lastHistoryUrl = webView.history.let { history ->
            var size = history.size
            // urls[size-1] is the newest recorded entry. For example, size 3 reads urls[2].
            if (size > 0) history.urls[--size] else null
        }

        when {
            (lastHistoryUrl != null && webView.webView.canGoBack()) -> {
                // skipHistory is set before goBack, and the recorded size is then cut by one, so a
                // size of 3 becomes 2 and matches the page being left.
                webView.skipHistory = true
                webView.webView.goBack()

                // Pop the last entry from the history
                val history = webView.history
                var size = history.size

                if (size > 0) {
                    --size;

                    history.size = size
                }
            }
            !webView.webView.url.isNullOrEmpty() && webView.webView.url!!.endsWith("/home") -> {
                super.onBackPressed()
            }
            AppPreferences.isUserLoggedIn() -> {
                webView.webView.loadUrl(AppPreferences.getPwaUrl() + "/home")
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    companion object {
        internal fun toJsStringLiteral(value: String): String {
            // Quoted and escaped string literal; '%' is escaped as well because javascript: URLs are percent-decoded
            return Gson().toJson(value).replace("%", "\\u0025")
        }
    }

    private fun resolveIntentUrl(intent: Intent): String? {
        return when {
            intent.action == "android.intent.action.VIEW" && intent.data != null -> {
                when {
                    intent.data.toString().startsWith(AppPreferences.getPwaUrl()) -> intent.data.toString()
                    (applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE ) != 0 &&  intent.data.toString().startsWith(AppPreferences.remoteConfig.getString("global_pwa_url")) -> intent.data.toString()
                    intent.data.toString().startsWith("/") -> AppPreferences.getPwaUrl() + intent.data
                    intent.data.toString().startsWith("prisalio://") -> AppPreferences.getPwaUrl() + "/${intent.data!!.host}${intent.data!!.path}"
                    else -> null
                }
            }
            intent.getStringExtra("deep_link_url") != null -> {
                when {
                    intent.getStringExtra("deep_link_url")!!.startsWith(AppPreferences.getPwaUrl()) -> intent.getStringExtra("deep_link_url")
                    intent.getStringExtra("deep_link_url")!!.startsWith("/") -> AppPreferences.getPwaUrl() + intent.getStringExtra("deep_link_url")
                    else -> null
                }
            }
            // Shares are handled here as a side effect, and the branch always returns null. The
            // authoring page is preloaded with key 0, the default load is suppressed, and the
            // splash is shown while the payload is prepared.
            intent.action == Intent.ACTION_SEND -> {
                if ("text/plain" == intent.type) {
                    this.webContainer!!.loadPage("${AppPreferences.getPwaUrl()}${AppPreferences.getPwaAuthoringPath()}?preload", 0)
                    skipInitialLoad = true
                    splashImage?.visibility = View.VISIBLE
                    var input = intent.getStringExtra(Intent.EXTRA_TEXT)

                    val urls = mutableListOf<String>()
                    // Every web URL found in the shared text is collected, but only the first one
                    // is used.
                    val matcher = Patterns.WEB_URL.matcher(input ?: "")
                    while (matcher.find()) {
                        urls.add(matcher.group())
                    }

                    if (input != null) {
                        val isLink = input.startsWith("http://", true) || input.startsWith("https://", true)

                        var poll = PrisalioPoll(null, if (isLink) null else input, if (urls.size > 0) urls[0] else null, null, null, null, null)

                        this.poll = poll

                        this@MainActivity.runOnUiThread(Runnable {
                            // Key 2000 makes onPageFinished inject the poll stored just above.
                            webContainer?.loadPage(AppPreferences.getPwaUrl() + AppPreferences.getPwaAuthoringPath(), 2000)
                        })
                    }
                }
                else if (intent.type?.startsWith("image/") == true) {
                    this.webContainer!!.loadPage("${AppPreferences.getPwaUrl()}${AppPreferences.getPwaAuthoringPath()}?preload", 0)
                    skipInitialLoad = true
                    splashImage?.visibility = View.VISIBLE
                    var input = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri

                    if (input != null) {
                        // Decoding and compressing the image run off the UI thread.
                        Thread(ImageShareRunnable(input, this)).start()
                    }
                }

                null
            }
            else -> null
        }
    }

    private class ShowAlertRunnable(private val dialog: AlertDialog.Builder):
            Runnable {
        override fun run() {
            dialog.show()
        }
    }

    private class ShowConfirmRunnable(private val dialog: AlertDialog.Builder):
            Runnable {

        override fun run() {
            dialog.show()
        }
    }

    /**
     * Runs on a worker thread. It sets activity.poll before posting the key-2000 load back to the
     * UI thread, so the poll is already present when onPageFinished reads it.
     */
    private class ImageShareRunnable(private val uri: Uri, private val activity: MainActivity): Runnable {

        override fun run() {
            val originalBitmap = activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            var outputStream: ByteArrayOutputStream

            // Compress the shared image with the quality from remote config
            val quality = Integer.parseInt(AppPreferences.remoteConfig.getString("setting_share_image_quality"));
            outputStream = ByteArrayOutputStream()
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)

            val byteArray = outputStream.toByteArray()
            // NO_WRAP keeps the Base64 text on one line, so it forms a single data URI, which is
            // passed as the fourth argument.
            var encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP)
            activity.poll = PrisalioPoll(null, null, null, "data:image/jpeg;base64,${encoded}", null, null, null)
            activity.runOnUiThread(Runnable {
                activity.webContainer?.loadPage(AppPreferences.getPwaUrl() + AppPreferences.getPwaAuthoringPath(), 2000)
            })
        }
    }

    /**
     * Runs only for logged-out users. Once the retriever starts, the web container is stored in
     * SmsBroadcastReceiverService's companion field.
     */
    private fun startSmsListener() {
        if(AppPreferences.isUserLoggedIn() == false) {
            SmsRetriever.getClient(this).startSmsRetriever().addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(aVoid: Void?) {
                    SmsBroadcastReceiverService.Companion.webViewBridge = webContainer
                }
            })
        }

    }

    /**
     * Receives connectivity broadcasts and switches the WebView between the bundled offline page
     * and the PWA. isOffline makes the PWA reload only on the move from no connection back to a
     * connection, not on every broadcast.
     */
    inner class NetworkChangeReceiver : BroadcastReceiver() {
        var isOffline: Boolean = false

        inner class ConnectivityRunnable(private val state: Int) : Runnable {
            override fun run() {
                when (state) {
                    0 -> {
                        isOffline = true

                        // The offline page is loaded directly, not through loadPage, so it carries
                        // no page key.
                        webContainer?.webView?.loadUrl("file:///android_asset/no-internet.html");
                    }
                    else -> {
                        if (isOffline) {
                            isOffline = false
                            // Reloads the PWA root with key 0, not the page the user was on before
                            // the outage.
                            webContainer?.loadPage(AppPreferences.getPwaUrl(), 0)
                        }
                    }
                }
            }
        }

        override fun onReceive(ctx: Context?, intent: Intent?) {
            var connection = 0
            var connectivityManager = ctx!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var networkInfo = connectivityManager.activeNetworkInfo

            // 1 = wifi, 2 = mobile, 0 = no connection
            if (null != networkInfo) {
                // Only Wi-Fi and mobile count as connected. Any other active network type leaves
                // connection at 0 and shows the offline page.
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    connection = 1
                } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    connection = 2
                }
            }

            var state = when {
                connection == 1 -> 1
                connection == 2 -> 2
                else -> 0
            }

            // State is computed for any broadcast, but only CONNECTIVITY_ACTION is acted on, on
            // the UI thread.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent?.action) {
                this@MainActivity.runOnUiThread(ConnectivityRunnable(state))
            }
        }
    }
}
