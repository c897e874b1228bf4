/*
 * Plays Android's side of the TV under Robolectric. step turns one text line into a database
 * write, a fake app, a usage record, a broadcast or a clock advance. settle then runs the main
 * looper and creates whatever service or activity the app asked for, repeating until nothing is
 * pending. MainActivity and FirebaseListenerService each live in one controller that is reused
 * while alive; other activity starts are only recorded in started. display and screen read back
 * the visible views, the player state and the session's data.
 */
package com.brisavex.tv

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.util.ReflectionHelpers
import videosite.LocalVideoSite

/**
 * Android's part on the TV, under Robolectric, for StartApp and the tests: carries out one step of
 * the venue dashboard or of the TV (README), then creates and starts what the app starts, hands
 * MainActivity its intents, delivers due alarms, and tells what the TV shows.
 */
class TvHost(private val files: File = File(".")) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val db = FirebaseDatabase.getInstance()
    /**
     * Kept after close destroys the activity, so main still returns the destroyed activity until a
     * new intent replaces it.
     */
    private var activity: ActivityController<MainActivity>? = null
    private var service: ServiceController<FirebaseListenerService>? = null
    /**
     * Created by the first video step, which also points youtube.url at it; until then the
     * property keeps whatever value it had.
     */
    private val site by lazy { LocalVideoSite().also { System.setProperty("youtube.url", it.url) } }
    val started = mutableListOf<String>()
    /** What the TV showed during the last wait, at each change. */
    private val during = mutableListOf<String>()
    /**
     * Numbers the queue keys q000001, q000002 and so on. The zero padding makes string order,
     * which the database uses for keys that are not integers, match the order of queuing.
     */
    private var queued = 0
    val main: MainActivity get() = activity!!.get()
    val runningService: FirebaseListenerService? get() = service?.get()
    val sessionId: String? get() = app.getSharedPreferences("jukecast_prefs", 0).getString("session_id", null)
    val session get() = db.getReference("sessions/$sessionId")
    /** The TV's clock, which wait moves. */
    val now get() = System.currentTimeMillis()

    fun run(vararg steps: String) = steps.forEach { step(it) }

    fun step(line: String) {
        // Words are split on single spaces: for "play abc First song", args[1] is abc and title is
        // "First song".
        val args = line.trim().split(' ')
        val title = args.drop(2).joinToString(" ")
        when (args[0]) {
            "launch" -> app.startActivity(Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)
                .addCategory("android.intent.category.LEANBACK_LAUNCHER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "type" -> ShadowAlertDialog.getLatestAlertDialog().let {
                (shadowOf(it).view as EditText).setText(args[1])
                it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            "video" -> site.add(args[1], args[2].toInt(), files.resolve(args[3]), args.getOrNull(4) == "video-only")
            "play" -> session.child("nowPlaying").setValue(mapOf("id" to args[1], "title" to title, "handled" to false))
            "queue" -> session.child("queue/q%06d".format(++queued)).setValue(mapOf("id" to args[1], "title" to title))
            "returnapp" -> session.child("settings/returnApp").setValue(args[1])
            "pin" -> session.child("pinRequest").setValue(now)
            "app" -> ComponentName(args[1], "${args[1]}.MainActivity").let {
                // Makes the package look like an installed TV app with a leanback launcher
                // activity.
                shadowOf(app.packageManager).addActivityIfNotPresent(it)
                shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory("android.intent.category.LEANBACK_LAUNCHER"); addCategory(Intent.CATEGORY_DEFAULT)
                })
            }
            "onscreen" -> shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(args[1])
                    .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(now).build())
            "close" -> activity?.pause()?.stop()?.destroy()
            "boot" -> app.sendBroadcast(Intent(args.getOrElse(1) { Intent.ACTION_BOOT_COMPLETED }))
            "disconnect" -> db.goOffline()
            "reconnect" -> db.goOnline()
            "wait" -> {
                // Splits the wait into 10 ms ticks: wait 0.05 gives 5 ticks, and wait 0 gives none
                // but still ends with settle. Each tick advances the main looper, sleeps 1 ms of
                // real time for background threads, fires alarms now due and delivers started
                // components. It logs the display whenever it changed, stamped (i+1)/100, so a
                // change in the third tick reads "after 0.03 s".
                var shown = display()
                repeat((args[1].toDouble() * 100).toInt()) { i ->
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                    Thread.sleep(1)
                    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
                    alarms.scheduledAlarms.filter { it.triggerAtTime <= now }.forEach { alarms.fireAlarm(it) }
                    settle()
                    display().let { if (it != shown) { shown = it; during += "after %.2f s: %s".format((i + 1) / 100.0, it) } }
                }
            }
            else -> error("unknown step: $line")
        }
        settle()
    }

    /** Runs the main looper and delivers what the app started, until nothing is left. */
    private fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val serviceIntent = shadowOf(app).nextStartedService
            val activityIntent = shadowOf(app).nextStartedActivity
            // Both queues must be empty. Starting one component can post more work or start
            // another one, hence the loop.
            if (serviceIntent == null && activityIntent == null) return
            if (serviceIntent != null) startService(serviceIntent)
            if (activityIntent != null) startActivity(activityIntent)
        }
    }

    private fun startService(intent: Intent) {
        val running = service ?: Robolectric.buildService(FirebaseListenerService::class.java, intent).create()
        service = running.withIntent(intent).startCommand(0, 0)
        // A service that stopped itself is destroyed and dropped, so runningService reports null.
        if (shadowOf(running.get()).isStoppedBySelf) service = running.destroy().let { null }
    }

    private fun startActivity(intent: Intent) {
        when {
            intent.component?.className == MainActivity::class.java.name -> {
                // A destroyed activity counts as none, so the next intent builds a fresh one. A
                // live activity first has its moved-to-back flag cleared, then gets the intent
                // through onNewIntent, so the task reads as in front again.
                val running = activity?.takeUnless { main.isDestroyed }
                if (running == null) activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
                else ReflectionHelpers.setField(shadowOf(main), "isTaskMovedToBack", false).also { running.newIntent(intent) }
            }
            // Home intents are recorded as "home screen". Other intents are recorded by the
            // component's package, or else by the intent's package, which reads "null" when
            // neither is set.
            intent.hasCategory(Intent.CATEGORY_HOME) -> started += "home screen"
            else -> started += intent.component?.packageName ?: intent.`package`.toString()
        }
    }

    /** The views that show, with their labels, and the player's state. */
    private fun display(): String {
        val a = activity?.get() ?: return "nothing (MainActivity not started)"
        // Each visible view among the four is listed by its resource name, followed by the quoted
        // texts of its direct TextView children.
        val shown = listOf(R.id.idle_view, R.id.now_playing_view, R.id.pin_view, R.id.player_view).map { a.findViewById<View>(it) }
            .filter { it.visibility == View.VISIBLE }.joinToString { v ->
                val labels = (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty()
                (listOf(a.resources.getResourceEntryName(v.id)) + labels.filterIsInstance<TextView>().map { "\"${it.text}\"" }).joinToString(" ")
            }
        val state = a.findViewById<PlayerView>(R.id.player_view).player?.playbackState
        // Media3's playback states run from 1 (IDLE) to 4 (ENDED), so index 0 is never used;
        // "none" means no player is attached.
        return "$shown; player ${state?.let { listOf("", "IDLE", "BUFFERING", "READY", "ENDED")[it] } ?: "none"}"
    }

    /** What the TV shows and the session's data; what it showed and the apps started since the last call. */
    fun screen(): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        val data = session.get().result.value as? Map<*, *>
        // Changes logged during waits come first, then the current state. during and started are
        // then cleared, so each call reports only what happened since the previous one.
        return (during + listOfNotNull(
            dialog?.let { "dialog: ${shadowOf(it).title}" },
            "shows: ${display()}",
            "started: ${started.joinToString().ifEmpty { "-" }}",
            "task: ${if (activity?.get()?.let { shadowOf(it).isTaskMovedToBack } == true) "in the background" else "in front"}",
            "FirebaseListenerService: ${if (service != null) "running" else "not running"}",
            "sessions/$sessionId: ${JSONObject(data ?: emptyMap<String, Any>())}"
        )).joinToString("\n").also { during.clear(); started.clear() }
    }
}
