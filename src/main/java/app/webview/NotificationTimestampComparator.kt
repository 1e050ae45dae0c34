package app.webview

import com.prisalio.dto.Notification
import g.d.d.d0.e

class NotificationTimestampComparator : Comparator<Notification> {
    override fun compare(n1: Notification, n2: Notification): Int {
        return e.r(n2.timestamp, n1.timestamp)
    }
}
