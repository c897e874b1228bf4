/*
 * A foreground service that watches one session node in Firebase Realtime Database and raises
 * MainActivity when that node asks for it. onCreate posts the notification first, then reads the
 * session id from shared preferences and stops if there is none. Otherwise it registers two value
 * listeners: nowPlaying raises MainActivity with the app that was in front before, read from usage
 * stats, and pinRequest raises it in PIN mode. Each listener is recorded through listen so
 * onDestroy can detach it. lastHandledVideoId and capturedPrevApp carry state from one nowPlaying
 * callback to the next.
 */
package com.brisavex.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FirebaseListenerService : Service() {

    private val TAG = "BarPlay"
    private val CHANNEL_ID = "barplay_bg"
    private val NOTIF_ID = 1
    private val PREFS_NAME = "jukecast_prefs"
    private val PREFS_KEY_ID = "session_id"

    /**
     * Assigned only when a session id exists, so watchSession and anything else that reads it must
     * run after that point in onCreate.
     */
    private lateinit var sessionRef: DatabaseReference

    private var isListening = false
    /**
     * Kept only in memory, so a recreated service starts at null and can act again on an id an
     * earlier instance already handled.
     */
    private var lastHandledVideoId: String? = null
    /**
     * Captured once per run of play requests. It is cleared when nowPlaying stops being a map and
     * in onDestroy.
     */
    private var capturedPrevApp: String? = null
    /** The database listeners that this service added; onDestroy removes them. */
    private val dbListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    private val LAUNCHER_PACKAGES = setOf(
        "com.amazon.tv.launcher",
        "com.amazon.firetv.launcher",
        "com.amazon.application.store",
        "com.amazon.bueller"
    )

    private val SYSTEM_UI_PACKAGES = setOf(
        "com.amazon.ceviche",
        "com.amazon.tv.quicksettings",
        "com.amazon.tv.settings",
        "com.amazon.firetv.systemui",
        "com.amazon.firetv.overlay"
    )

    /**
     * Covers the player, this app itself, launchers and system UI, so the remembered previous app
     * is never one of these.
     */
    private val IGNORE_PACKAGES = setOf("org.smarttube.beta", "com.brisavex.tv") +
        LAUNCHER_PACKAGES + SYSTEM_UI_PACKAGES

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "FirebaseListenerService onCreate")
        createNotificationChannel()
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens before the early stopSelf below.
        startForeground(NOTIF_ID, buildNotification())

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val sessionId = prefs.getString(PREFS_KEY_ID, null)
        // A null id and an empty id both count as not set.
        if (sessionId.isNullOrEmpty()) {
            Log.i(TAG, "FLS — no session ID saved yet, stopping")
            stopSelf()
            return
        }
        Log.i(TAG, "FLS — using SESSION_ID=$sessionId")

        val database = FirebaseDatabase.getInstance()
        database.goOnline()
        sessionRef = database.getReference("sessions/$sessionId")
        sessionRef.keepSynced(true)

        watchSession()
    }

    private fun watchSession() {
        if (isListening) {
            Log.i(TAG, "FLS watchSession — already listening, skipping")
            return
        }
        isListening = true
        Log.i(TAG, "FLS watchSession — registering listeners")

        // Value listeners fire once right away with the current data, so an unhandled nowPlaying
        // already stored when the service starts launches MainActivity at once.
        sessionRef.child("nowPlaying").listen(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or non-map node clears capturedPrevApp, so the next request records
                // the foreground app again.
                val data = snapshot.value as? Map<*, *> ?: run {
                    capturedPrevApp = null
                    return
                }
                // A missing handled flag counts as false. A missing or non-string id discards the
                // snapshot without changing state.
                val handled = data["handled"] as? Boolean ?: false
                val id = data["id"] as? String ?: return
                Log.i(TAG, "FLS nowPlaying changed id=$id handled=$handled lastHandled=$lastHandledVideoId")
                // Example: id "a" with handled false and lastHandled null launches. A second
                // snapshot with "a" is skipped. Then "b" launches again but keeps the previous app
                // captured for "a".
                if (!handled && id != lastHandledVideoId) {
                    lastHandledVideoId = id
                    if (capturedPrevApp == null) {
                        capturedPrevApp = getSafeForegroundApp()
                        Log.i(TAG, "FLS captured previousApp=$capturedPrevApp")
                    }
                    Log.i(TAG, "FLS bringing MainActivity to front for $id")
                    bringMainActivityToFront()
                } else {
                    Log.i(TAG, "FLS skipping — already handled or duplicate id")
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Log.i(TAG, "FLS nowPlaying cancelled: ${error.message}")
            }
        })

        sessionRef.child("pinRequest").listen(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) return
                val requestedAt = snapshot.getValue(Long::class.java) ?: return
                Log.i(TAG, "FLS pinRequest received at=$requestedAt")
                // Fires on every change to an existing long value, including the initial read when
                // the listener attaches.
                bringMainActivityToFront(forPin = true)
            }
            override fun onCancelled(error: DatabaseError) {
                Log.i(TAG, "FLS pinRequest cancelled: ${error.message}")
            }
        })
    }

    private fun DatabaseReference.listen(listener: ValueEventListener) {
        // addValueEventListener returns the listener it was given, so each pair holds the
        // reference and its listener for removal later.
        dbListeners += this to addValueEventListener(listener)
    }

    private fun bringMainActivityToFront(forPin: Boolean = false) {
        try {
            // NEW_TASK is required to start an activity from a service. REORDER_TO_FRONT and
            // SINGLE_TOP bring an existing MainActivity forward instead of stacking a new one.
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                // PIN launches carry no previousApp extra.
                if (!forPin) putExtra("previousApp", capturedPrevApp)
                putExtra("forPin", forPin)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.i(TAG, "FLS bringToFront failed: ${e.message}")
            // Fallback: launch with FLAG_ACTIVITY_NEW_TASK only
            try {
                val intent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    if (!forPin) putExtra("previousApp", capturedPrevApp)
                    putExtra("forPin", forPin)
                }
                startActivity(intent)
            } catch (e2: Exception) {
                Log.i(TAG, "FLS bringToFront fallback failed: ${e2.message}")
            }
        }
    }

    private fun getForegroundApp(): String? {
        return try {
            val usm = getSystemService(UsageStatsManager::class.java)
            val now = System.currentTimeMillis()
            // Looks at a 10-second window and picks the non-ignored entry with the latest
            // lastTimeUsed. Without usage access the result is empty, and the method returns null.
            val stats = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, now - 10_000, now
            )
            stats
                ?.filter { !IGNORE_PACKAGES.contains(it.packageName) }
                ?.maxByOrNull { it.lastTimeUsed }
                ?.packageName
        } catch (e: Exception) {
            Log.i(TAG, "FLS getForegroundApp failed: ${e.message}")
            null
        }
    }

    private fun getSafeForegroundApp(): String? {
        val app = getForegroundApp()
        Log.i(TAG, "FLS getSafeForegroundApp() raw=$app")
        return app?.takeIf { !IGNORE_PACKAGES.contains(it) }
    }

    override fun onDestroy() {
        Log.i(TAG, "FirebaseListenerService onDestroy")
        isListening = false
        capturedPrevApp = null
        // Detaches only the listeners recorded through listen. Together with the reset
        // isListening, this lets a new instance register cleanly.
        dbListeners.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "FLS onStartCommand isListening=$isListening")
        // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
        // onCreate again with fresh fields.
        return START_STICKY
    }

    /**
     * Creating a channel that already exists does not add a duplicate, so this is safe on every
     * onCreate.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "BarPlay Background",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("BarPlay")
            .setContentText("Ready for video requests")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
