/*
 * Keeps the listener service alive with a chain of one-shot exact alarms: schedule arms a single
 * wake-up alarm for 10 seconds ahead, onReceive starts FirebaseListenerService and then calls
 * schedule again, and cancel ends the chain. schedule and cancel build matching broadcast
 * PendingIntents (same request code, same explicit component intent), which is what lets cancel
 * find and remove the alarm that schedule armed.
 */
package com.brisavex.tv

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// AlarmReceiver — revives FirebaseListenerService every 10s via AlarmManager.
// Re-schedules itself after each fire.

class AlarmReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BarPlay"
        /**
         * Shared by schedule and cancel; if it changed in only one of them, cancel would no longer
         * match the pending alarm.
         */
        private const val REQUEST_CODE = 1001
        private const val INTERVAL_MS = 10_000L

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Each call yields a matching PendingIntent, and AlarmManager replaces an alarm set
            // with the same PendingIntent, so calling schedule again moves the one pending alarm
            // rather than adding a second.
            val pi = PendingIntent.getBroadcast(
                context, REQUEST_CODE,
                Intent(context, AlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // setExactAndAllowWhileIdle fires even under Doze/deep sleep
            am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS,
                pi
            )
            Log.i(TAG, "AlarmReceiver scheduled in ${INTERVAL_MS / 1000}s")
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(
                context, REQUEST_CODE,
                Intent(context, AlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.cancel(pi)
            Log.i(TAG, "AlarmReceiver cancelled")
        }
    }

    /**
     * The alarm does not repeat, so this receiver must re-arm it. Rescheduling sits after the
     * try/catch, so a refused service start still gets another attempt 10 seconds later.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "AlarmReceiver fired — restarting FirebaseListenerService")
        try {
            // If the service is already running, this only delivers another onStartCommand, and
            // onCreate does not run again.
            context.startForegroundService(Intent(context, FirebaseListenerService::class.java))
        } catch (e: Exception) {
            Log.i(TAG, "AlarmReceiver — startForegroundService failed: ${e.message}")
        }
        // Re-schedule for the next 10 seconds
        schedule(context)
    }
}
