/*
 * Persists notifications as one JSON array in shared preferences under the key notifications, and
 * reads them back newest first.
 */
package app.webview

import android.content.Context
import app.security.AppPreferences
import com.google.gson.Gson
import com.prisalio.dto.Notification
import com.google.firebase.messaging.RemoteMessage

class NotificationStore(val remoteMessage: RemoteMessage, context: Context) {
    val maxCount: Int
    constructor(context: Context): this(RemoteMessage(null), context)

    init {
        // The remote config value must parse as an integer, otherwise toInt throws and
        // construction fails.
        maxCount = AppPreferences.remoteConfig.getString("notification_max_count").toInt()

    }

    /**
     * Re-reads and re-parses the stored JSON on every access; when nothing is stored it returns an
     * empty array.
     */
    val notifications: Array<Notification> get() {
        val notificationJson =
            AppPreferences.sharedPreferences.getString("notifications", null) ?: return emptyArray()

        val notifications = Gson().fromJson(notificationJson, Array<Notification>::class.java)

        if (notifications.size > 1) {
            notifications.sortWith(NotificationTimestampComparator())
        }
        return notifications
    }

    /**
     * Replaces the whole stored list; apply writes to disk asynchronously.
     */
    fun saveNotifications(notifications: MutableList<Notification>) {
        AppPreferences.sharedPreferences
            .edit()
            .putString("notifications", Gson().toJson(notifications.toTypedArray()))
            .apply()
    }
}
