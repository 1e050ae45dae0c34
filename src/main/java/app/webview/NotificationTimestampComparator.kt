/*
 * Orders notifications by descending timestamp, so 200 sorts before 100.
 */
package app.webview

import com.prisalio.dto.Notification

class NotificationTimestampComparator : Comparator<Notification> {
    override fun compare(n1: Notification, n2: Notification): Int {
        return n2.timestamp.compareTo(n1.timestamp)
    }
}
