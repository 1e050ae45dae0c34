/*
 * Read state of a stored notification: unread, read or clicked.
 */
package app.notifications

enum class NotificationStatus {
    NOTIFICATION_UNREAD,
    NOTIFICATION_READ,
    NOTIFICATION_CLICKED
}
