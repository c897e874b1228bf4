/*
 * Drives the whole app through TvHost steps, as the dashboard and the TV would, and checks where
 * each outcome lands: MainActivity's views and labels, the saved preferences, Robolectric's
 * scheduled alarms, the listener service and the session's data in the in-memory database. Most
 * tests begin with saved, which stores a fresh session id so that launch connects without the
 * dialog. Waits advance the TV's clock, fire alarms that are due and run the main looper, and
 * waitFor repeats them until a condition holds.
 */
package com.brisavex.tv

import android.app.AlarmManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The jobs of the app as the TV runs them (TvHost), then the rules that they rest on. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Starting at 100000 keeps every id at six digits, like the 483920 that the dialog accepts;
     * the five-digit 12345 is refused.
     */
    companion object {
        /** The database lives as long as the process: each test takes a session of its own. */
        private var nextSessionId = 100000
    }

    /**
     * Lazy, so TvHost is built inside the running Robolectric test; file names in video steps
     * resolve under src/test/resources.
     */
    private val host by lazy { TvHost(File("src/test/resources")) }
    private val prefs get() = host.app.getSharedPreferences("jukecast_prefs", 0)
    private val alarms get() = shadowOf(host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val player get() = host.main.findViewById<PlayerView>(R.id.player_view).player

    /**
     * Writes the next session id before the steps run, so launch finds it and connects without
     * asking; returns the host.
     */
    private fun saved(vararg steps: String) = host.apply {
        prefs.edit().putString("session_id", "${nextSessionId++}").commit()
        run(*steps)
    }

    private fun shows(id: Int) = host.main.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = host.main.findViewById<TextView>(id).text.toString()
    private fun data(path: String) = host.session.child(path).get().result.value

    private fun waitFor(what: () -> Boolean) {
        // 200 waits of 0.05 s make ten seconds of the TV's clock, the time named in the failure
        // message.
        repeat(200) { if (what()) return; host.step("wait 0.05") }
        fail("not reached in 10 s")
    }

    /** The stream that the player plays once it is ready with the player view showing. */
    private fun streamShown(): String {
        waitFor { player?.playbackState == Player.STATE_READY && shows(R.id.player_view) }
        // The path ends in the stream's index for its video, for example /stream/abc/0 for the
        // first stream added for abc.
        return player!!.currentMediaItem!!.localConfiguration!!.uri.path!!
    }

    // The jobs, one test each

    @Test fun firstStartSavesTheSessionIdAndConnects() {
        // No session id is saved yet, so launch opens the dialog, and type fills it in and presses
        // OK.
        host.run("launch", "type 483920")
        assertEquals("483920", prefs.getString("session_id", null))
        assertEquals("Session: 483920", text(R.id.session_label))
    }

    @Test fun connectShowsTheSessionStartsTheListenerAndTheAlarmAndGoesHome() {
        saved("launch")
        assertTrue(shows(R.id.idle_view))
        assertEquals("Session: ${host.sessionId}", text(R.id.session_label))
        assertNotNull(host.runningService)
        assertEquals(10_000.0, (alarms.single().triggerAtTime - host.now).toDouble(), 100.0)
        assertEquals(listOf("home screen"), host.started)
        assertEquals(true, data("tvConnected"))
        // Going offline carries out the app's onDisconnect removal, so tvConnected disappears.
        host.step("disconnect")
        assertNull(data("tvConnected"))
    }

    @Test fun requestPlaysTheAudioAndVideoStreamOverAHigherVideoOnlyOne() {
        // The 720 audio-video stream is added first and gets index 0; the 1080 video-only stream
        // gets index 1. Expecting /0 shows that the audio-video stream wins despite its lower
        // height.
        saved("launch", "video abc 720 clip.wav", "video abc 1080 clip.wav video-only", "play abc First song")
        assertEquals(true, data("nowPlaying/handled"))
        assertEquals("First song", text(R.id.now_playing_label))
        assertEquals("/stream/abc/0", streamShown())
    }

    @Test fun endedVideoMakesTheFirstQueueEntryNowPlaying() {
        // def is queued under q000001 and abc under q000002, so when the first video ends, def
        // moves to nowPlaying and only the abc entry stays queued.
        saved("launch", "video abc 720 clip.wav", "video def 720 clip.wav", "play abc First", "queue def Second", "queue abc Third")
        waitFor { data("nowPlaying/id") == "def" }
        assertEquals(listOf("abc"), (data("queue") as Map<*, *>).values.map { (it as Map<*, *>)["id"] })
        assertEquals("/stream/def/0", streamShown())
    }

    @Test fun endOfQueueReturnsToTheAppBeforeLeavingOutLaunchersSystemUiAndItself() {
        // com.other.tv is used first; 0.1 s later the system UI, the launcher and the app itself
        // are used. Expecting com.other.tv shows that those three are passed over although they
        // are more recent.
        saved("launch", "app com.other.tv", "app com.amazon.firetv.systemui", "onscreen com.other.tv", "wait 0.1",
            "onscreen com.amazon.firetv.systemui", "onscreen com.amazon.tv.launcher", "onscreen com.brisavex.tv",
            "video abc 720 clip.wav", "play abc Song")
        host.started.clear()
        waitFor { data("nowPlaying") == null }
        assertEquals(listOf("com.other.tv"), host.started)
    }

    @Test fun pinRequestShowsAPinForTwentySeconds() {
        saved("launch", "pin")
        val pin = data("pin") as Map<*, *>
        assertTrue((pin["code"] as String).matches(Regex("\\d{4}")))
        assertEquals(20_000.0, (pin["expiresAt"] as Long - host.now).toDouble(), 100.0)
        assertEquals(pin["code"], text(R.id.pin_code_label))
        assertEquals("Expires in 20s", text(R.id.pin_timer_label))
        // After 19 of the 20 s, one second is left. One more second removes pin and pinRequest,
        // hides the pin view and sends the task to the back.
        host.step("wait 19")
        assertEquals("Expires in 1s", text(R.id.pin_timer_label))
        host.step("wait 1")
        assertNull(data("pin"))
        assertNull(data("pinRequest"))
        assertFalse(shows(R.id.pin_view))
        assertTrue(shadowOf(host.main).isTaskMovedToBack)
    }

    @Test fun listenerServiceBringsMainActivityForwardWithTheAppOnScreen() {
        // There is no launch step: the service is started by hand, and the request must bring
        // MainActivity forward with the on-screen app as its previousApp extra.
        saved("onscreen com.other.tv", "video abc 720 clip.wav")
        host.app.startForegroundService(Intent(host.app, FirebaseListenerService::class.java))
        host.step("play abc Song")
        assertNotNull(shadowOf(host.runningService).lastForegroundNotification)
        assertEquals("com.other.tv", host.main.intent.getStringExtra("previousApp"))
    }

    @Test fun bootStartsTheServiceAndTheAlarm() {
        saved("boot")
        assertNotNull(host.runningService)
        assertEquals(1, alarms.size)
    }

    @Test fun alarmStartsTheServiceAndSetsTheNextOne() {
        saved()
        AlarmReceiver.schedule(host.app)
        // The wait fires the alarm once it is due, which must start the service and schedule the
        // next alarm 10 s later.
        host.step("wait 10")
        assertNotNull(host.runningService)
        assertEquals(10_000.0, (alarms.single().triggerAtTime - host.now).toDouble(), 100.0)
        AlarmReceiver.cancel(host.app)
        assertTrue(alarms.isEmpty())
    }

    // The rules that the jobs rest on

    @Test fun shorterSessionIdOpensTheDialogAgain() {
        host.run("launch", "type 12345")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(prefs.getString("session_id", null))
    }

    @Test fun videoOnlyStreamIsTakenWhenThereIsNothingElse() {
        saved("launch", "video vo 480 clip.wav video-only", "video vo 1080 clip.wav video-only")
        // Both streams are video-only, so the higher one, index 1 at 1080, is taken.
        assertTrue(host.main.extractStreamUrl("vo")!!.endsWith("/stream/vo/1"))
    }

    @Test fun rateLimitedSiteOrUnknownVideoMovesToTheNextEntry() {
        saved("launch")
        // The next two watch requests get 429, so both p1 and p2 fail and nowPlaying is left
        // empty.
        MockWebServer().use { site ->
            repeat(2) { site.enqueue(MockResponse().setResponseCode(429)) }
            System.setProperty("youtube.url", site.url("/").toString().removeSuffix("/"))
            host.run("play p1 One", "queue p2 Two")
            waitFor { data("nowPlaying") == null }
            assertEquals("/watch?v=p1", site.takeRequest().path)
            assertEquals("/watch?v=p2", site.takeRequest().path)
        }
        // This first video step creates the local site, which points youtube.url back at it. zzz
        // is unknown there, so playback moves on to the queued abc.
        host.run("video abc 720 clip.wav", "play zzz Missing", "queue abc Song")
        assertEquals("/stream/abc/0", streamShown())
    }

    @Test fun requestAfterMainActivityWasClosedPlaysInANewOne() {
        // close destroys MainActivity before the request arrives, so the host must build a new one
        // to play it.
        saved("launch", "video abc 720 clip.wav", "close", "play abc Song")
        assertEquals("/stream/abc/0", streamShown())
    }

    @Test fun slowExtractionOfAReplacedRequestLeavesTheNewOnePlaying() {
        saved("launch", "video def 720 clip.wav")
        val local = System.getProperty("youtube.url")
        val answer = CountDownLatch(1)
        MockWebServer().use { site ->
            site.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setResponseCode(429).also { answer.await(5, TimeUnit.SECONDS) }
            }
            System.setProperty("youtube.url", site.url("/").toString().removeSuffix("/"))
            host.step("play old Old")
            site.takeRequest()
            System.setProperty("youtube.url", local)
            host.step("play def New")
            assertEquals("/stream/def/0", streamShown())
            answer.countDown()
            // Lets the old extraction fail late: the real sleeps give its thread time, and each
            // wait 0 runs whatever it posted. def must still be playing afterwards.
            repeat(50) { Thread.sleep(10); host.step("wait 0") }
            assertEquals("def", data("nowPlaying/id"))
            assertEquals(Player.STATE_READY, player?.playbackState)
        }
    }

    @Test fun noPinWhileAVideoPlays() {
        saved("launch", "video abc 720 clip.wav", "play abc Song", "pin")
        assertNull(data("pin"))
        assertFalse(shows(R.id.pin_view))
    }

    @Test fun handledRequestIsNotStartedAgain() {
        saved("launch")
        host.session.child("nowPlaying").setValue(mapOf("id" to "abc", "title" to "Song", "handled" to true))
        host.step("wait 0.1")
        assertTrue(shows(R.id.idle_view))
        assertFalse(shows(R.id.now_playing_view))
    }

    @Test fun withNoAppToReturnToTheTaskGoesToTheBackground() {
        saved("launch", "video abc 720 clip.wav", "play abc Song")
        host.started.clear()
        // No onscreen step recorded another app, so nothing is started and the task goes to the
        // background instead.
        waitFor { data("nowPlaying") == null }
        assertEquals(emptyList<String>(), host.started)
        assertTrue(shadowOf(host.main).isTaskMovedToBack)
    }

    @Test fun returnAppWinsOverThePreviousApp() {
        // com.other.tv was on screen, but settings/returnApp names com.configured, which must be
        // the app started.
        saved("launch", "app com.other.tv", "app com.configured", "onscreen com.other.tv", "returnapp com.configured",
            "video abc 720 clip.wav", "play abc Song")
        host.started.clear()
        waitFor { data("nowPlaying") == null }
        assertEquals(listOf("com.configured"), host.started)
    }

    @Test fun listenerServiceWithoutASessionStopsItself() {
        // No session id is saved in this test, so the service must stop itself, which TvHost turns
        // into a null runningService.
        host.app.startForegroundService(Intent(host.app, FirebaseListenerService::class.java))
        host.step("wait 0")
        assertNull(host.runningService)
    }

    @Test fun bootReceiverIgnoresOtherActions() {
        saved()
        BootReceiver().onReceive(host.app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(shadowOf(host.app).nextStartedService)
        assertTrue(alarms.isEmpty())
    }
}
