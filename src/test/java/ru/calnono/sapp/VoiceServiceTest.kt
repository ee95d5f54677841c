/*
 * Robolectric tests that drive VoiceService through the Intents that MainActivity and the
 * notification send. A loopback ServerSocket accepts the stub Room's TCP connections, and one test
 * adds a JDK HttpServer as the SAPP server. A daemon thread queues every accepted socket in peers,
 * and VoiceService.onEvent appends every event to events, so tests wait on those two queues. Time
 * moves on the main Looper's shadow clock. The service controller is built by the first send and
 * reused afterwards, and tearDown destroys it, so each test must send at least one Intent.
 */
package ru.calnono.sapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.*
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.sun.net.httpserver.HttpServer
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.RemoteParticipant
import io.livekit.android.room.Room
import java.net.*
import java.time.Duration
import java.util.concurrent.*
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

/** The app's jobs, through VoiceService as the app starts it, with LiveKit and SAPP servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class VoiceServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(AudioManager::class.java)
  private val events = CopyOnWriteArrayList<String>()
  /**
   * Port 0 picks a free port; the socket is bound to loopback only.
   */
  private val liveKit = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val peers = LinkedBlockingQueue<Socket>()
  private lateinit var controller: ServiceController<VoiceService>
  private val service get() = controller.get()
  private val room get() = service.room!!
  private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(VoiceService.NOTIF_ID)
  /**
   * Reads the most recently created wake lock, which these tests take to be the service's.
   */
  private val wakeLockHeld get() = ShadowPowerManager.getLatestWakeLock().isHeld

  @Before fun setUp() {
    // These static fields outlive a test, so they are reset before each one.
    VoiceService.muted = false
    VoiceService.connected = false
    VoiceService.onEvent = { events += it }
    // runCatching ends the accept loop quietly once tearDown closes the socket and accept throws.
    thread(isDaemon = true) { runCatching { while (true) peers += liveKit.accept() } }
  }

  @After fun tearDown() {
    liveKit.close()
    controller.destroy()
  }

  private fun send(intent: Intent) {
    // The first call creates and starts the service; later ones reuse the same instance, so state
    // carries over between joins within one test.
    if (::controller.isInitialized) controller.withIntent(intent).startCommand(0, 2)
    else controller = Robolectric.buildService(VoiceService::class.java, intent).create().startCommand(0, 1)
  }

  private fun join(url: String = "ws://127.0.0.1:${liveKit.localPort}", muted: Boolean = false, server: String = "") =
    send(Intent(VoiceService.ACTION_JOIN).putExtra("url", url).putExtra("token", "tok").putExtra("channel", "Общий")
      .putExtra("muted", muted).putExtra("server", server).putExtra("sapp", "s1").putExtra("chid", 7))

  /** Advances the clock 100 ms at a time, letting the sockets' threads answer, until [done]. */
  private fun until(done: () -> Boolean) {
    // 2000 steps of 100 ms allow 200 s of shadow time, with a 5 ms real sleep after each failed
    // check, before the test fails.
    repeat(2000) { after(100); if (done()) return; Thread.sleep(5) }
    fail("timed out")
  }

  private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * until returns Unit, so let only makes the poll happen after a socket has arrived.
   */
  private fun peer(): Socket = until { peers.isNotEmpty() }.let { peers.poll() }

  private fun joined(): Socket = peer().also { until { "voice_joined" in events } }

  private val text get() = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  private fun mediaSession(): MediaSessionCompat.Callback {
    // Reads the service's private session and MediaSessionCompat's implementation by reflection to
    // reach the registered Callback, so media buttons can be fed to it directly.
    val session = VoiceService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(service)
    val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
    return impl.javaClass.getMethod("getCallback").apply { isAccessible = true }.invoke(impl) as MediaSessionCompat.Callback
  }

  private fun key(action: Int, code: Int) = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code))

  /**
   * Flattens the view tree depth-first, parents before children, so the list keeps the order in
   * which views were added.
   */
  private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  @Test fun launcherOpensTheScreenThatJoinsAndLeaves() {
    val activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    assertEquals("SAPP", activity.get().title)
    val screen = views(activity.get().findViewById(android.R.id.content))
    // zip fills the six fields in order; the server and LiveKit URL stay blank, so the join runs
    // with no room and no presence reports.
    screen.filterIsInstance<EditText>().zip(listOf("", "s1", "7", "Общий", "", "")) { field, value -> field.setText(value) }
    fun tap(title: String) {
      screen.first { it is Button && it.text == title }.performClick()
      // Robolectric records started services instead of running them, so each tap forwards the
      // recorded Intent to the controller.
      send(shadowOf(app).nextStartedService)
      after(100)
    }
    tap("Войти")
    assertEquals("Общий", notification.extras.getString(Notification.EXTRA_TITLE))
    val status = screen.last() as TextView
    assertEquals("В канале «Общий», микрофон включён\nСобытие: voice_joined", status.text)
    tap("Выйти")
    assertEquals("Не в канале\nСобытие: voice_left", status.text)
    activity.destroy()
    assertNull(VoiceService.onEvent)
  }

  @Test fun joinConnectsTheRoomAndShowsTheCall() {
    join()
    // The stub Room writes the token as its first line, so the peer reads tok.
    assertEquals("tok", joined().getInputStream().bufferedReader().readLine())
    assertEquals("Общий", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Микрофон включён", text)
    assertEquals(listOf("Выключить микрофон", "Выйти"), notification.actions.map { it.title.toString() })
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    assertTrue(room.localParticipant.isMicrophoneEnabled && wakeLockHeld)
    assertEquals(MODE_IN_COMMUNICATION, audio.mode)
    assertEquals(listOf("voice_joined"), events)
  }

  @Test fun joinWithoutUrlHasNoRoomAndMuteOnlyUpdatesState() {
    join(url = " ")
    assertEquals(listOf("voice_joined"), events)
    assertTrue(VoiceService.connected && wakeLockHeld)
    assertNull(service.room)
    // With no room, mute still flips the state and emits voice_muted, and no socket is ever
    // opened.
    send(Intent(VoiceService.ACTION_MUTE))
    until { "voice_muted" in events }
    assertEquals("Микрофон выключен", text)
    assertTrue(peers.isEmpty())
  }

  @Test fun everyControlTogglesTheMicrophone() {
    join(muted = true)
    joined()
    assertFalse(room.localParticipant.isMicrophoneEnabled)
    send(Intent(VoiceService.ACTION_MUTE))
    until { events.size == 2 }
    assertEquals("Микрофон включён", text)
    // The first notification action's Intent is also only recorded, so it is forwarded from
    // nextStartedService like a tap.
    notification.actions[0].actionIntent.send()
    send(shadowOf(app).nextStartedService)
    until { events.size == 3 }
    assertEquals("Включить микрофон", notification.actions[0].title)
    val session = mediaSession()
    // From muted, the two notification toggles, onPlay, onPause and the four key codes toggle 8
    // times in all and end muted: voice_joined plus four unmuted/muted pairs gives 9 events. Each
    // key toggles on ACTION_DOWN only, so the ACTION_UP that follows must change nothing.
    session.onPlay()
    after(100)
    session.onPause()
    for (code in listOf(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE)) {
      after(100)
      assertTrue(session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, code)))
      session.onMediaButtonEvent(key(KeyEvent.ACTION_UP, code))
    }
    after(100)
    assertEquals(listOf("voice_joined") + List(4) { listOf("voice_unmuted", "voice_muted") }.flatten(), events)
    assertTrue(VoiceService.muted && !room.localParticipant.isMicrophoneEnabled)
    assertEquals("Микрофон выключен", text)
  }

  @Test fun leaveEndsTheCall() {
    join()
    val peer = joined()
    notification.actions[1].actionIntent.send()
    send(shadowOf(app).nextStartedService)
    // The first readLine takes the token; null on the second means the service closed the
    // connection.
    assertNull(peer.getInputStream().bufferedReader().apply { readLine() }.readLine())
    assertEquals("voice_left", events.last())
    assertFalse(VoiceService.connected || wakeLockHeld)
    assertNull(service.room)
    assertTrue(shadowOf(service).notificationShouldRemoved && shadowOf(service).isStoppedBySelf)
    // After the leave, each further join followed by a stop must also end the call: first the
    // session's onStop, then a MEDIA_STOP key, giving three voice_left in all.
    join(url = "")
    mediaSession().onStop()
    join(url = "")
    mediaSession().onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP))
    assertEquals(3, events.count { it == "voice_left" })
  }

  @Test fun presenceIsReportedWhileTheCallLasts() {
    val got = LinkedBlockingQueue<String>()
    val sapp = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    sapp.createContext("/") {
      got += "${it.requestMethod} ${it.requestURI} ${it.requestHeaders.getFirst("Cookie")} ${String(it.requestBody.readBytes())}"
      it.sendResponseHeaders(204, -1)
    }
    sapp.start()
    join(url = "", server = "http://127.0.0.1:${sapp.address.port}")
    val report = "POST /api/voice/presence sapp=s1 {\"chid\":7,\"muted\":"
    // The first report goes out at once, with delay 0, and carries the muted state given at join.
    assertEquals(report + "false}", got.poll(5, TimeUnit.SECONDS))
    send(Intent(VoiceService.ACTION_MUTE))
    assertEquals(report + "true}", got.poll(5, TimeUnit.SECONDS))
    send(Intent(VoiceService.ACTION_LEAVE))
    assertEquals("POST /api/voice/leave sapp=s1 {\"chid\":7}", got.poll(5, TimeUnit.SECONDS))
    // Joining with a blank server starts no reports, so the following leave posts nothing within
    // 500 ms.
    join(url = "")
    send(Intent(VoiceService.ACTION_LEAVE))
    assertNull(got.poll(500, TimeUnit.MILLISECONDS))
    sapp.stop(0)
  }

  @Test fun droppedConnectionRejoinsButAFinalReasonDoesNot() {
    join()
    // Closing without a reason line gives UNKNOWN_REASON in the stub, and the service is expected
    // to rejoin, seen as a second accepted socket.
    joined().close()
    val second = peer()
    until { room.state == Room.State.CONNECTED }
    // ROOM_DELETED as the last line becomes that DisconnectReason; after it, no socket arrives
    // even 5 s later and no further event is reported.
    second.getOutputStream().write("ROOM_DELETED\n".toByteArray())
    second.close()
    until { room.state == Room.State.DISCONNECTED }
    after(5000)
    assertNull(peers.poll(500, TimeUnit.MILLISECONDS))
    assertEquals(listOf("voice_joined"), events)
  }

  @Test fun failedFirstConnectReportsAnError() {
    // With the port closed, the first connect throws, so the service reports voice_error and stops
    // itself; destroy must then release the room, closing its event channel.
    liveKit.close()
    join()
    until { events.isNotEmpty() }
    assertTrue(events.single().startsWith("voice_error:"))
    assertTrue(shadowOf(service).isStoppedBySelf)
    controller.destroy()
    assertTrue(room.events.channel.isClosedForSend)
  }

  @Test fun reconnectIsRetriedFiveTimesThenGivesUp() {
    join()
    val peer = joined()
    liveKit.close()
    // Measured on the shadow clock that until advances, from just before the drop; the expected
    // total works out to 50200 ms, give or take 300.
    val dropped = SystemClock.uptimeMillis()
    peer.close()
    until { events.last().startsWith("voice_error:") }
    // 1 s to the first rejoin, then 3, 6, 9, 12 and 15 s between tries, each closing the room for 0.7 s.
    assertEquals(1000 + 6 * 700 + 45000.0, (SystemClock.uptimeMillis() - dropped).toDouble(), 300.0)
    assertFalse(VoiceService.connected)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun audioIsHealedWhenItDriftsButNotDuringACall() {
    join()
    joined()
    // MODE_IN_CALL is left alone, while MODE_NORMAL is put back to MODE_IN_COMMUNICATION within 3
    // s.
    audio.mode = MODE_IN_CALL
    after(3000)
    assertEquals(MODE_IN_CALL, audio.mode)
    audio.mode = MODE_NORMAL
    after(3000)
    assertEquals(MODE_IN_COMMUNICATION, audio.mode)
    // Within 5 s of a heal, regained focus heals nothing, but a Reconnected event does.
    audio.mode = MODE_NORMAL
    val focus = shadowOf(audio).lastAudioFocusRequest.listener
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    after(600)
    assertEquals(MODE_NORMAL, audio.mode)
    room.events.post(RoomEvent.Reconnected())
    until { audio.mode == MODE_IN_COMMUNICATION }
    // The 5 s window is passed with a real sleep rather than shadow time; after it, regained focus
    // heals the mode again.
    Thread.sleep(5000)
    audio.mode = MODE_NORMAL
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    after(600)
    assertEquals(MODE_IN_COMMUNICATION, audio.mode)
  }

  @Test fun stoppedPlayoutWithRemoteAudioOrAPlayoutErrorRejoins() {
    join()
    joined()
    // A playout stop with no remote audio track brings no rejoin. The same stop, once a remote
    // participant publishes a track, rejoins within 3 s, and a playout error rejoins as well.
    room.audioDeviceModule.stateCallback!!.onWebRtcAudioTrackStop()
    after(3500)
    assertNull(peers.poll(500, TimeUnit.MILLISECONDS))
    room.remoteParticipants["bob"] = RemoteParticipant().apply { audioTrackPublications += "mic" }
    room.audioDeviceModule.stateCallback!!.onWebRtcAudioTrackStop()
    after(3000)
    peer()
    until { room.state == Room.State.CONNECTED }
    room.audioDeviceModule.errorCallback!!.onWebRtcAudioTrackError("underrun")
    peer()
  }

  @Test fun restartWithoutIntentStopsUnlessACallIsLive() {
    join(url = "")
    // A null intent is what Android delivers to a restarted sticky service. While connected is
    // true the service keeps running; once it is false, the service stops itself.
    service.onStartCommand(null, 0, 2)
    assertFalse(shadowOf(service).isStoppedBySelf)
    VoiceService.connected = false
    service.onStartCommand(null, 0, 3)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
