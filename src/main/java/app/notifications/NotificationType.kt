/*
 * Categories of notification for poll, comment, user, promotional and other events.
 */
package app.notifications

enum class NotificationType {
    POLL_NEW,
    POLL_NEW_RESPONSES,
    POLL_COMPLETE,
    POLL_TRENDING,
    POLL_LIKE,
    COMMENT_NEW,
    COMMENT_REPLY_NEW,
    COMMENT_LIKE,
    COMMENT_REPLY_LIKE,
    USER_TRENDING,
    USER_FOLLOW,
    PROMOTIONAL,
    OTHERS
}
