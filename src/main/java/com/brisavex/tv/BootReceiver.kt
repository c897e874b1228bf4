/*
 * Reacts to boot-type broadcasts by starting FirebaseListenerService and arming the AlarmReceiver
 * loop. Any other action falls through the when, which has no else branch, and does nothing.
 */
package com.brisavex.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// BootReceiver — launches FirebaseListenerService on device boot.
// Handles regular boot, locked boot and quick-boot power-on actions.

class BootReceiver : BroadcastReceiver() {
    private companion object {
        const val TAG = "BarPlay"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "BootReceiver fired — action=${intent.action}")
        // Covers normal boot, locked (direct-boot) completion and two vendor quick-boot action
        // strings. Adding a case here also requires the manifest to deliver that action.
        when (intent.action) {
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.LOCKED_BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                Log.i(TAG, "BootReceiver — starting service and scheduling alarm")
                // The alarm is armed outside this try, so if the system refuses the foreground
                // start, the loop still retries the service within 10 seconds.
                try {
                    context.startForegroundService(Intent(context, FirebaseListenerService::class.java))
                } catch (e: Exception) {
                    Log.i(TAG, "BootReceiver — startForegroundService failed: ${e.message}")
                }
                // Kick off the 10-second AlarmManager loop
                AlarmReceiver.schedule(context)
            }
        }
    }
}
