/*
 * Holds one notification's id, type, target, title, message and timestamp; only status stays
 * mutable after construction.
 */
package com.prisalio.dto

import app.notifications.NotificationStatus
import app.notifications.NotificationType

data class Notification(
    val id: String,
    val type: NotificationType,
    var status: NotificationStatus,
    val target: String,
    val title: String,
    val message: String,
    val timestamp: Long
)
