/*
 * Runs a TV-side player that follows one Firebase Realtime Database session node, plays each
 * requested YouTube video with ExoPlayer, and moves on through the session queue when playback
 * ends or fails. onCreate reads a stored six-digit session ID or asks for one, and
 * startWithSessionId then attaches listeners for presence, the return-app setting and nowPlaying.
 * A nowPlaying entry whose handled flag is false is claimed by writing true and passed to
 * startVideo, which extracts a stream URL off the main thread and hands it to playWithExoPlayer.
 * advanceQueue copies the first queue child into nowPlaying, so the same listener starts it; an
 * empty queue leads to finishPlayback, which clears nowPlaying and switches to a return app. A
 * forPin intent instead publishes a four-digit PIN with an on-screen countdown and removes it
 * after twenty seconds.
 */
package com.brisavex.tv

import android.app.AlertDialog
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo
import java.security.SecureRandom

class MainActivity : FragmentActivity() {

    private val TAG         = "BarPlay"
    private val PREFS_NAME  = "jukecast_prefs"
    private val PREFS_KEY_ID = "session_id"
    /**
     * Stays empty until onCreate loads a stored ID or the setup dialog accepts one;
     * startWithSessionId builds the path sessions/<id> from it.
     */
    private var sessionId   = ""
    private var exoPlayer: ExoPlayer? = null
    /**
     * Set from the previousApp extra of onNewIntent only while no value is held, and cleared by
     * finishPlayback, so the earliest value since the last finish wins.
     */
    private var previousApp: String?   = null
    /**
     * Mirrors settings/returnApp; when non-null it outranks previousApp in finishPlayback, and it
     * is the only target hidePinView considers.
     */
    private var configuredReturnApp: String? = null
    /**
     * returnToPreviousApp never launches a package in this set; such a target falls through to
     * moveTaskToBack.
     */
    private val LAUNCHER_PACKAGES = setOf(
        "com.amazon.tv.launcher", "com.amazon.firetv.launcher",
        "com.amazon.application.store", "com.amazon.bueller"
    )
    private val SYSTEM_UI_PACKAGES = setOf(
        "com.amazon.ceviche", "com.amazon.tv.quicksettings",
        "com.amazon.tv.settings", "com.amazon.firetv.systemui",
        "com.amazon.firetv.overlay", "com.tubitv.ott", "tv.pluto.android"
    )

    /**
     * Assigned only in startWithSessionId, so every method that reads it must run after a session
     * ID has been set.
     */
    private lateinit var sessionRef:      DatabaseReference
    private lateinit var idleView:        View
    private lateinit var nowPlayingView:  View
    private lateinit var pinView:         View
    private lateinit var playerView:      PlayerView
    private lateinit var sessionLabel:    TextView
    private lateinit var nowPlayingLabel: TextView
    private lateinit var pinCodeLabel:    TextView
    internal lateinit var pinTimerLabel:  TextView

    /**
     * Runs on the main thread; the SupervisorJob keeps one failed launch from cancelling its
     * siblings.
     */
    private val scope             = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * isPlaying is true from startVideo until advanceQueue runs; isAdvancing is set by
     * advanceQueue and cleared only by the next startVideo, so between the two advanceQueue acts
     * once.
     */
    private var isPlaying         = false
    private var isAdvancing       = false
    private var sessionStarted    = false
    /**
     * The pending hide task and the running countdown of the latest PIN; each generateAndShowPin
     * replaces both.
     */
    private var pinRunnable: Runnable? = null
    private var pinTickRunnable: Runnable? = null
    private var videoJob: Job? = null
    /** The database listeners that this activity added; onDestroy removes them. */
    private val dbListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * The PIN lifetime: 20,000 ms, which also gives the countdown its start of 20 seconds.
     */
    private val PIN_DISPLAY_MS    = 20_000L
    /**
     * Main-looper handler; player callbacks and PIN timers post here so view changes happen on the
     * UI thread.
     */
    internal val handler          = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.i(TAG, "=== onCreate ===")

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        idleView        = findViewById(R.id.idle_view)
        nowPlayingView  = findViewById(R.id.now_playing_view)
        pinView         = findViewById(R.id.pin_view)
        playerView      = findViewById(R.id.player_view)
        sessionLabel    = findViewById(R.id.session_label)
        nowPlayingLabel = findViewById(R.id.now_playing_label)
        pinCodeLabel    = findViewById(R.id.pin_code_label)
        pinTimerLabel   = findViewById(R.id.pin_timer_label)

        pinCodeLabel.setTextColor(Color.WHITE)

        // StreamInfo.getInfo in extractStreamUrl needs this initialisation; an exception is only
        // logged so onCreate carries on.
        try { NewPipe.init(DownloaderImpl.getInstance()) }
        catch (e: Exception) { Log.i(TAG, "NewPipe already initialised or failed: ${e.message}") }

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val saved = prefs.getString(PREFS_KEY_ID, null)
        // A missing or empty stored ID opens the setup dialog; otherwise startup proceeds at once
        // with the saved ID.
        if (saved.isNullOrEmpty()) showSessionSetupDialog()
        else { sessionId = saved; startWithSessionId() }
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy()")
        // The player is released before the scope is cancelled, the pending PIN hide is removed,
        // and the database listeners are detached.
        releasePlayer()
        pinRunnable?.let { handler.removeCallbacks(it) }
        dbListeners.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        scope.cancel()
        super.onDestroy()
    }

    private fun showSessionSetupDialog() {
        val input = EditText(this).apply {
            hint = "e.g. 483920"; inputType = android.text.InputType.TYPE_CLASS_NUMBER
            textSize = 28f; letterSpacing = 0.2f; setPadding(48, 32, 48, 32)
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        AlertDialog.Builder(this)
            .setTitle("Welcome to JukeCast")
            .setMessage("Enter the 6-digit session ID from your venue dashboard to connect this TV.")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Connect") { _, _ ->
                val id = input.text.toString().trim()
                // Only a trimmed entry of exactly six characters is saved; anything else reopens
                // the dialog, which cannot be cancelled. For example "12345" reopens it, while
                // "483920" is stored and used.
                if (id.length == 6) {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREFS_KEY_ID, id).apply()
                    sessionId = id; startWithSessionId()
                } else showSessionSetupDialog()
            }.show()
    }

    private fun startWithSessionId() {
        Log.i(TAG, "Starting with SESSION_ID=$sessionId")
        sessionLabel.text = "Session: $sessionId"
        startForegroundService(Intent(this, FirebaseListenerService::class.java))
        AlarmReceiver.schedule(this)
        val db = FirebaseDatabase.getInstance()
        db.goOnline()
        sessionRef = db.getReference("sessions/$sessionId")

        // Keep the session data synced locally.
        sessionRef.keepSynced(true)

        // Set tvConnected: true and schedule auto-cleanup if the TV disconnects unexpectedly
        FirebaseDatabase.getInstance().getReference(".info/connected")
            .listen(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val connected = snapshot.getValue(Boolean::class.java) ?: false
                    // The .info/connected value turns true on each connection, so the removal of
                    // tvConnected on disconnect is registered again each time before the flag is
                    // set; the server then deletes the flag when the link drops.
                    if (connected) {
                        val presenceRef = sessionRef.child("tvConnected")
                        presenceRef.onDisconnect().removeValue()
                        presenceRef.setValue(true)
                    }
                }
                override fun onCancelled(error: DatabaseError) {}
            })

        sessionRef.child("settings/returnApp").listen(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing setting reads as null, leaving finishPlayback to fall back on
                // previousApp.
                configuredReturnApp = snapshot.getValue(String::class.java)
                Log.i(TAG, "configuredReturnApp=$configuredReturnApp")
            }
            override fun onCancelled(error: DatabaseError) {}
        })

        // The home screen is brought forward once the listeners are wired; showPinView later
        // brings this activity back with a reorder-to-front intent.
        goToFireTVHome()
        initFirebase()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.i(TAG, "onNewIntent fired")

        // PIN request wakeup
        val forPin = intent?.getBooleanExtra("forPin", false) ?: false
        // A PIN request returns early, so it neither records previousApp nor checks nowPlaying.
        if (forPin) {
            generateAndShowPin()
            return
        }

        // Otherwise remember the app to return to and check for a pending video
        val prevFromIntent = intent?.getStringExtra("previousApp")
        if (!prevFromIntent.isNullOrEmpty() && previousApp == null) previousApp = prevFromIntent
        checkNowPlaying()
    }

    private fun goToFireTVHome() {
        val launcher = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(launcher)
    }

    private fun initFirebase() {
        Log.i(TAG, "initFirebase() listening on sessions/$sessionId")
        sessionRef.child("nowPlaying").listen(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A removed nowPlaying switches to idle only when nothing is playing; an entry
                // without an id is ignored.
                if (!snapshot.exists()) { if (!isPlaying) showIdle(); return }
                val videoId = snapshot.child("id").getValue(String::class.java) ?: return
                val title   = snapshot.child("title").getValue(String::class.java) ?: videoId
                val handled = snapshot.child("handled").getValue(Boolean::class.java) ?: false
                // Writing handled true fires this listener again, and that second snapshot is
                // skipped. Example: advanceQueue writes {id, title, handled false}, this call
                // starts the video and writes true, and the next call sees true and does nothing.
                if (!handled) {
                    sessionRef.child("nowPlaying").child("handled").setValue(true)
                    startVideo(videoId, title)
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * addValueEventListener returns the listener it was given, which is stored with its reference
     * so onDestroy can detach every listener added here.
     */
    private fun DatabaseReference.listen(listener: ValueEventListener) {
        dbListeners += this to addValueEventListener(listener)
    }

    /**
     * A single read with the same claim rule as the nowPlaying listener, so an unclaimed entry is
     * picked up when the activity receives a new intent.
     */
    private fun checkNowPlaying() {
        sessionRef.child("nowPlaying").get().addOnSuccessListener { snapshot ->
            if (!snapshot.exists()) return@addOnSuccessListener
            val videoId = snapshot.child("id").getValue(String::class.java) ?: return@addOnSuccessListener
            val title   = snapshot.child("title").getValue(String::class.java) ?: videoId
            val handled = snapshot.child("handled").getValue(Boolean::class.java) ?: false
            if (!handled) {
                sessionRef.child("nowPlaying").child("handled").setValue(true)
                startVideo(videoId, title)
            }
        }
    }

    private fun startVideo(videoId: String, title: String) {
        Log.i(TAG, "startVideo() id=$videoId")
        // Clearing isAdvancing arms advanceQueue again for this video.
        sessionStarted = true
        isPlaying   = true
        isAdvancing = false
        showNowPlaying(title)

        // An extraction still running for an earlier video is cancelled, so it can neither play nor
        // skip past this one.
        videoJob?.cancel()
        videoJob = scope.launch {
            try {
                // Extraction is a blocking network call, so it runs on the IO dispatcher and
                // resumes on the main thread with the result.
                val streamUrl = withContext(Dispatchers.IO) { extractStreamUrl(videoId) }
                // A null URL or any thrown exception advances the queue; isPlaying was set true
                // above, so advanceQueue does not return early.
                if (streamUrl == null) {
                    Log.i(TAG, "Stream URL extraction failed for $videoId")
                    advanceQueue(); return@launch
                }
                Log.i(TAG, "Stream URL extracted, starting ExoPlayer")
                playWithExoPlayer(streamUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.i(TAG, "startVideo failed: ${e.message}")
                advanceQueue()
            }
        }
    }

    /**
     * Blocks the calling thread; returns null when any exception is thrown or the stream list is
     * empty.
     */
    internal fun extractStreamUrl(videoId: String): String? {
        return try {
            val url    = "https://www.youtube.com/watch?v=$videoId"
            val info   = StreamInfo.getInfo(ServiceList.YouTube, url)
            // Picks the tallest stream that is not video-only and falls back to the tallest of all
            // streams only when none qualifies. Example: a 360p stream with audio and a 1080p
            // video-only stream yield the 360p one.
            val stream = info.videoStreams
                .filter { !it.isVideoOnly }
                .maxByOrNull { it.height }
                ?: info.videoStreams.maxByOrNull { it.height }
            Log.i(TAG, "Extracted stream: ${stream?.height}p url=${stream?.content?.take(60)}")
            stream?.content
        } catch (e: Exception) {
            Log.i(TAG, "extractStreamUrl failed: ${e.message}")
            null
        }
    }

    private fun playWithExoPlayer(streamUrl: String) {
        // Releasing first keeps a single ExoPlayer in use at a time.
        releasePlayer()
        exoPlayer = ExoPlayer.Builder(this).build().also { player ->
            playerView.player = player
            player.setMediaItem(MediaItem.fromUri(streamUrl))
            player.prepare()
            player.playWhenReady = true
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    Log.i(TAG, "ExoPlayer state=$state")
                    when (state) {
                        Player.STATE_READY -> showVideoView()
                        Player.STATE_ENDED -> {
                            Log.i(TAG, "Playback ended — advancing queue")
                            // Posted so that advanceQueue, which releases this player, runs after
                            // the listener callback has returned.
                            handler.post { advanceQueue() }
                        }
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    Log.i(TAG, "ExoPlayer error: ${error.message}")
                    handler.post { advanceQueue() }
                }
            })
        }
    }

    private fun releasePlayer() {
        // Setting the field to null makes later calls do nothing.
        exoPlayer?.apply { stop(); release() }
        exoPlayer = null
    }

    private fun advanceQueue() {
        Log.i(TAG, "advanceQueue() isAdvancing=$isAdvancing isPlaying=$isPlaying")
        // Repeated calls do nothing: once one call has run, isAdvancing is true and isPlaying
        // false until startVideo runs again.
        if (isAdvancing) return
        if (!isPlaying) return
        isAdvancing = true
        isPlaying   = false
        releasePlayer()
        showNowPlayingView()  // stay in app, show queue advancing state

        // Take the first queued entry and make it the new nowPlaying. A failed read ends the session.
        sessionRef.child("queue").get().addOnSuccessListener { snapshot ->
            if (!snapshot.exists() || !snapshot.hasChildren()) {
                finishPlayback(); return@addOnSuccessListener
            }
            val firstChild = snapshot.children.first()
            val key        = firstChild.key ?: run { finishPlayback(); return@addOnSuccessListener }
            val videoId    = firstChild.child("id").getValue(String::class.java) ?: run { finishPlayback(); return@addOnSuccessListener }
            val title      = firstChild.child("title").getValue(String::class.java) ?: videoId
            // nowPlaying is written in the completion callback whether or not the removal
            // succeeded; its handled false makes the nowPlaying listener call startVideo.
            sessionRef.child("queue").child(key).removeValue().addOnCompleteListener {
                sessionRef.child("nowPlaying").setValue(mapOf("id" to videoId, "title" to title, "handled" to false))
            }
        }.addOnFailureListener { finishPlayback() }
    }

    private fun finishPlayback() {
        Log.i(TAG, "finishPlayback()")
        releasePlayer()
        sessionStarted = false
        // The configured app wins over the app recorded from an intent; previousApp is cleared so
        // the next session records afresh.
        val target = configuredReturnApp ?: previousApp
        previousApp  = null
        // Removing nowPlaying fires its listener with no data; isPlaying is already false, so the
        // screen goes idle.
        sessionRef.child("nowPlaying").removeValue()
        returnToPreviousApp(target)
    }

    private fun returnToPreviousApp(target: String?) {
        showIdle()
        Log.i(TAG, "returnToPreviousApp() target=$target")
        // A target must be non-empty, not this package and not a launcher; then up to three launch
        // methods are tried in order, each returning on success, and moveTaskToBack runs only when
        // none starts an activity.
        if (!target.isNullOrEmpty() && target != packageName && !LAUNCHER_PACKAGES.contains(target)) {
            try {
                packageManager.getLaunchIntentForPackage(target)?.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    // This return leaves returnToPreviousApp itself, skipping the later attempts
                    // and moveTaskToBack.
                    startActivity(this); return
                }
            } catch (e: Exception) { Log.i(TAG, "getLaunchIntent failed: ${e.message}") }
            try {
                packageManager.getLeanbackLaunchIntentForPackage(target)?.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(this); return
                }
            } catch (e: Exception) { Log.i(TAG, "Leanback failed: ${e.message}") }
            try {
                val intent  = Intent(Intent.ACTION_MAIN).apply {
                    addCategory("android.intent.category.LEANBACK_LAUNCHER"); setPackage(target)
                }
                val results = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (results.isNotEmpty()) {
                    // The first matching LEANBACK_LAUNCHER activity is started by explicit class
                    // name.
                    val ai = results[0].activityInfo
                    Intent(Intent.ACTION_MAIN).apply {
                        setClassName(ai.packageName, ai.name)
                        addCategory("android.intent.category.LEANBACK_LAUNCHER")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(this)
                    }; return
                }
            } catch (e: Exception) { Log.i(TAG, "LEANBACK query failed: ${e.message}") }
        }
        moveTaskToBack(true)
    }

    private fun generateAndShowPin() {
        // While a video plays no PIN is created, so playback is not covered.
        if (isPlaying) {
            Log.i(TAG, "generateAndShowPin() skipped — video is playing")
            return
        }
        // Zero-padded to four digits in the range 0000 to 9999; for example 42 becomes "0042".
        val pin       = "%04d".format(SecureRandom().nextInt(10000))
        // Epoch milliseconds published with the code; the hide task deletes the PIN when this time
        // is reached.
        val expiresAt = System.currentTimeMillis() + PIN_DISPLAY_MS
        Log.i(TAG, "PIN generated")

        // Publish the PIN with its expiry time
        sessionRef.child("pin").setValue(mapOf("code" to pin, "expiresAt" to expiresAt))

        // Show on screen
        handler.post { showPinView(pin) }

        // Countdown tick
        var secondsLeft = (PIN_DISPLAY_MS / 1000).toInt()
        val tickRunnable = object : Runnable {
            override fun run() {
                if (secondsLeft > 0) {
                    val text = "Expires in ${secondsLeft}s"
                    handler.post { pinTimerLabel.text = text }
                    secondsLeft--
                    handler.postDelayed(this, 1000)
                }
            }
        }
        handler.post(tickRunnable)

        // Cancel any existing countdown and hide runnable
        pinTickRunnable?.let { handler.removeCallbacks(it) }
        pinTickRunnable = tickRunnable
        pinRunnable?.let { handler.removeCallbacks(it) }

        // Hide after PIN_DISPLAY_MS
        pinRunnable = object : Runnable {
            override fun run() {
                handler.removeCallbacks(tickRunnable)
                sessionRef.child("pin").removeValue()
                sessionRef.child("pinRequest").removeValue()
                handler.post { hidePinView() }
            }
        }
        handler.postDelayed(pinRunnable!!, PIN_DISPLAY_MS)
    }

    private fun showPinView(pin: String) {
        pinCodeLabel.text = pin
        pinCodeLabel.setTextColor(Color.WHITE)
        // Resets the countdown text to the full duration before the first tick runs.
        pinTimerLabel.text = "Expires in ${PIN_DISPLAY_MS / 1000}s"
        nowPlayingView.visibility = View.GONE
        playerView.visibility     = View.GONE
        idleView.visibility       = View.GONE
        pinView.visibility        = View.VISIBLE

        // Bring MainActivity to front so user can read the PIN
        try {
            // REORDER_TO_FRONT moves an existing instance of this activity forward in its task.
            val launcherIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            startActivity(launcherIntent)
        } catch (e: Exception) {
            Log.i(TAG, "showPinView bring-to-front failed: ${e.message}")
        }
    }

    /**
     * Only configuredReturnApp is used here, not previousApp; with no configured app the task is
     * sent to the background.
     */
    internal fun hidePinView() {
        pinView.visibility  = View.GONE
        idleView.visibility = View.VISIBLE

        // Return to the configured app or send to background
        val target = configuredReturnApp
        if (!target.isNullOrEmpty()) {
            returnToPreviousApp(target)
        } else {
            moveTaskToBack(true)
        }
    }

    private fun showVideoView() {
        idleView.visibility       = View.GONE
        nowPlayingView.visibility = View.GONE
        pinView.visibility        = View.GONE
        playerView.visibility     = View.VISIBLE
    }
    private fun showNowPlaying(title: String) {
        nowPlayingLabel.text      = title
        playerView.visibility     = View.GONE
        idleView.visibility       = View.GONE
        nowPlayingView.visibility = View.VISIBLE
    }
    /**
     * Leaves the title, idle and PIN views as they were, so the previous title stays visible while
     * the queue advances.
     */
    private fun showNowPlayingView() {
        playerView.visibility     = View.GONE
        nowPlayingView.visibility = View.VISIBLE
    }
    private fun showIdle() {
        // The idle screen also releases any player, so audio stops along with the view.
        releasePlayer()
        playerView.visibility      = View.GONE
        nowPlayingView.visibility  = View.GONE
        idleView.visibility        = View.VISIBLE
    }

    /**
     * Queries usage stats for the last 10,000 ms and returns the most recently used package other
     * than this one; it returns null when the query throws or returns nothing.
     */
    private fun getForegroundApp(): String? {
        return try {
            val usm   = getSystemService(UsageStatsManager::class.java)
            val now   = System.currentTimeMillis()
            val stats = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, now - 10000, now
            )
            stats?.filter { it.packageName != packageName }
                ?.maxByOrNull { it.lastTimeUsed }?.packageName
        } catch (e: Exception) { null }
    }
}
