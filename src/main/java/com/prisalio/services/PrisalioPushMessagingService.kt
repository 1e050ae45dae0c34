/*
 * Turns MoEngage push messages into stored in-app notifications. After MoEngage handles the
 * payload, the title, deep link and alert text are read, classified through a Remote Config
 * mapping, and added to the front of the NotificationStore's list, capped at its maxCount. Pushes
 * from other sources reach empty branches. New FCM tokens are passed to TokenHandler.
 */
package com.prisalio.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.prisalio.dto.Notification
import com.moengage.push.PushManager
import com.moengage.pushbase.MoEPushHelper
import app.notifications.NotificationStatus
import app.notifications.NotificationType
import app.push.TokenHandler
import app.security.AppPreferences
import app.webview.NotificationStore
import java.util.Calendar
import java.util.UUID

class PrisalioPushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        /**
         * MoEngage :: Handle received RemoteMessage payload
         */
        val moEHelper: MoEPushHelper = MoEPushHelper.getInstance()
        if (moEHelper.isFromMoEngagePlatform(remoteMessage.getData())) {
            moEHelper.handlePushPayload(applicationContext, remoteMessage.getData())
            val notificationStore = NotificationStore(remoteMessage, applicationContext)
            val pushTitle = notificationStore.remoteMessage.data["gcm_title"]
            val pushTargetUrl = notificationStore.remoteMessage.data["deep_link_url"]
            val pushBody = notificationStore.remoteMessage.data["gcm_alert"]

            // If any of the three fields is missing, nothing is stored, even though MoEngage has
            // already handled the payload.
            if (pushTitle == null || pushTargetUrl == null || pushBody == null) {
                return
            }

            // Falls back to a random UUID when FCM supplies no message id.
            val messageId = notificationStore.remoteMessage.messageId ?: UUID.randomUUID().toString()

            var type = NotificationType.OTHERS
            // Remote Config holds a JSON array of objects that map an alert text to a
            // NotificationType name; Gson parses each object as a LinkedTreeMap.
            val notificationTypeMap: List<LinkedTreeMap<String, String>> = Gson().fromJson(AppPreferences.remoteConfig.getString("notification_map"), MutableList::class.java) as List<LinkedTreeMap<String, String>>

            for (map in notificationTypeMap) {
                for (item in map.keys) {
                    // Matches the whole alert text case-insensitively; break leaves only the inner
                    // loop, so if two maps match, the later one's type wins.
                    if (pushBody.equals(item, true)) {
                        // valueOf throws IllegalArgumentException when the mapped name is not a
                        // NotificationType constant.
                        type = NotificationType.valueOf(map[item]!!)
                        break
                    }
                }
            }

            val notification = Notification(
                    messageId,
                    type,
                    NotificationStatus.NOTIFICATION_UNREAD,
                    pushTargetUrl,
                    pushTitle,
                    pushBody,
                    Calendar.getInstance().timeInMillis
            )

            val notifications: MutableList<Notification> = notificationStore.notifications.toMutableList()
            // With maxCount 20 and 20 stored, the last (oldest) entry is dropped and the new one
            // goes to index 0, which keeps the count at 20.
            if (notifications.size >= notificationStore.maxCount) {
                notifications.removeAt(notifications.size - 1)

            }
            notifications.add(0, notification)
            notificationStore.saveNotifications(notifications)
        } else {
            /**
             * Application own- push payload
             */
            if (remoteMessage.getData().isNotEmpty()) {
            }

            if (remoteMessage.getNotification() != null) {
            }
        }
    }

    override fun onNewToken(token: String) {
        PushManager.getInstance()!!
        TokenHandler.getInstance().processToken(applicationContext, token, "App")
    }
}
