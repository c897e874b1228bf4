package com.brisavex.tv

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * BarPlayNotificationListener
 *
 * Holds shared playback state; the notification callbacks themselves do nothing.
 */
class BarPlayNotificationListener : NotificationListenerService() {
    /**
     * These are static and shared across the process, not per listener, and reset when the process
     * dies.
     */
    companion object {
        var onVideoEnded: (() -> Unit)? = null

        var isWatching = false
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {}
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {}
}
