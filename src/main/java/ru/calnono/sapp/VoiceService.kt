/*
 * Runs a foreground Android service that holds one LiveKit voice room connection and keeps its
 * audio working. An ACTION_JOIN intent passes in the URL, token and channel; join clears any old
 * room, and connectRoom builds a new one on the main-thread coroutine scope. Room events, WebRTC
 * playout callbacks, audio focus changes and a 3-second watchdog all lead into either rejoin,
 * which rebuilds the room, or healAudio, which restarts audio routing. The companion fields and
 * the onEvent string callback share state with other code. leave and onDestroy stop every loop
 * before they release the room.
 */
package ru.calnono.sapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.app.NotificationCompat

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrackOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import livekit.org.webrtc.audio.JavaAudioDeviceModule

class VoiceService : Service() {

  companion object {
    const val ACTION_JOIN = "ru.calnono.sapp.JOIN"
    const val ACTION_LEAVE = "ru.calnono.sapp.LEAVE"
    const val ACTION_MUTE = "ru.calnono.sapp.MUTE"
    const val CH_ID = "sapp_voice"
    const val EXTRA_CHANNEL = "channel"
    const val EXTRA_CHID = "chid"
    const val EXTRA_MUTED = "muted"
    const val EXTRA_SAPP = "sapp"
    const val EXTRA_SERVER = "server"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_URL = "url"
    const val NOTIF_ID = 42
    @Volatile var channelName = ""
    @Volatile var muted = false
    @Volatile var connected = false
    /**
     * Receives plain event strings such as "voice_joined", "voice_muted" or
     * "voice_error:<message>".
     */
    @Volatile var onEvent: ((String) -> Unit)? = null
  }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val main = android.os.Handler(android.os.Looper.getMainLooper())
  internal var room: Room? = null
  /**
   * Wall-clock time in milliseconds of the last audio restart; healAudio uses it to allow at most
   * one unforced restart per 5 seconds.
   */
  private var lastHeal = 0L
  private var lkUrl = ""
  private var lkToken = ""
  /**
   * Counts failed reconnect attempts in a row; a successful connect and every fresh join set it
   * back to zero.
   */
  private var rejoinFails = 0
  private var roomEvents: Job? = null
  private var audio: AudioSwitchHandler? = null
  private var session: MediaSessionCompat? = null
  private var wake: PowerManager.WakeLock? = null
  internal var leaving = false
  /**
   * Set while rejoin is tearing down the old room, so a second trigger arriving in that window
   * does not start another rebuild.
   */
  internal var rejoining = false
  @Volatile internal var playing = false

  /**
   * Every 3 seconds while connected, restarts audio routing unless another call, ringtone or call
   * screening owns the audio mode, or the mode is already MODE_IN_COMMUNICATION.
   */
  private val watchdog = object : Runnable {
    override fun run() {
      if (connected && !leaving) {
        try {
          val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
          val mode = am.mode
          val busy = mode == AudioManager.MODE_IN_CALL
            || mode == AudioManager.MODE_RINGTONE
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mode == AudioManager.MODE_CALL_SCREENING)
          if (room != null && !busy && mode != AudioManager.MODE_IN_COMMUNICATION) healAudio()
        } catch (_: Throwable) {}
        // Reposts itself only inside the connected branch, so the loop ends once the service
        // disconnects or starts leaving.
        main.postDelayed(this, 3000)
      }
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createChannel()
    session = MediaSessionCompat(this, "SAPP").apply {
      setCallback(object : MediaSessionCompat.Callback() {
        override fun onPlay() = toggleMute()
        override fun onPause() = toggleMute()
        override fun onStop() = leave()
        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
          @Suppress("DEPRECATION")
          val ev = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
          if (ev != null && ev.action == KeyEvent.ACTION_DOWN) {
            when (ev.keyCode) {
              KeyEvent.KEYCODE_HEADSETHOOK,
              KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { toggleMute(); return true }
              KeyEvent.KEYCODE_MEDIA_STOP -> { leave(); return true }
              KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> { toggleMute(); return true }
            }
          }
          return super.onMediaButtonEvent(mediaButtonEvent)
        }
      })
      // The state stays STATE_PLAYING whatever the mute setting; play and pause both map to
      // toggleMute.
      setPlaybackState(
        PlaybackStateCompat.Builder()
          .setActions(
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_STOP
          )
          .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1f)
          .build()
      )
      setPlaybackToLocal(AudioManager.STREAM_VOICE_CALL)
      isActive = true
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_JOIN -> {
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: ""
        channelName = intent.getStringExtra(EXTRA_CHANNEL) ?: ""
        muted = intent.getBooleanExtra(EXTRA_MUTED, false)
        // Promotes the service to the foreground before the connection work starts.
        startForeground(NOTIF_ID, buildNotification())
        join(url, token)
        Presence.start(intent.getStringExtra(EXTRA_SERVER) ?: "", intent.getStringExtra(EXTRA_SAPP) ?: "", intent.getIntExtra(EXTRA_CHID, 0), muted)
        return START_STICKY
      }
      ACTION_MUTE -> { toggleMute(); return START_STICKY }
      ACTION_LEAVE -> { leave(); return START_STICKY }
    }
    // With START_STICKY a restarted service can get a null intent; when nothing is connected, it
    // stops itself here.
    if (!connected) stopSelf()
    return START_STICKY
  }

  private fun join(url: String, token: String) {
    // A blank URL or token marks the session joined with no LiveKit room; no watchdog starts, and
    // rejoin later returns early because lkUrl is blank.
    if (url.isBlank() || token.isBlank()) { connected = true; keepAwake(true); update(); emit("voice_joined"); return }
    // Cancels the old room's event collector first, so its disconnect event cannot set off a
    // rejoin.
    roomEvents?.cancel(); roomEvents = null
    room?.let { try { it.disconnect() } catch (_: Throwable) {}; try { it.release() } catch (_: Throwable) {} }
    room = null
    audio = null
    lkUrl = url
    lkToken = token
    leaving = false
    rejoinFails = 0
    connectRoom(first = true)
  }

  /**
   * first tells an initial join from a reconnect; only a reconnect retries on failure, and only a
   * first join emits voice_joined.
   */
  internal fun connectRoom(first: Boolean) {
    scope.launch {
      try {
        val handler = AudioSwitchHandler(applicationContext).apply {
          // When audio focus comes back, routing is restarted after 500 ms.
          setOnAudioFocusChangeListener { focus -> if (focus == AudioManager.AUDIOFOCUS_GAIN) main.postDelayed({ healAudio() }, 500) }
        }
        val newRoom = LiveKit.create(
          applicationContext,
          RoomOptions(
            adaptiveStream = false,
            dynacast = true,
            audioTrackCaptureDefaults = LocalAudioTrackOptions(noiseSuppression = true, echoCancellation = true, autoGainControl = true),
          ),
          LiveKitOverrides(audioOptions = AudioOptions(
            audioHandler = handler,
            javaAudioDeviceModuleCustomizer = { b ->
              b.setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
                override fun onWebRtcAudioTrackStart() { playing = true }
                // Three seconds after playout stops, checkPlayout decides whether the silence
                // needs a reconnect.
                override fun onWebRtcAudioTrackStop() { playing = false; main.postDelayed({ checkPlayout() }, 3000) }
              })
              // Any playout failure triggers a reconnect
              b.setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                override fun onWebRtcAudioTrackInitError(msg: String?) { main.post { rejoin() } }
                override fun onWebRtcAudioTrackStartError(code: JavaAudioDeviceModule.AudioTrackStartErrorCode?, msg: String?) { main.post { rejoin() } }
                override fun onWebRtcAudioTrackError(msg: String?) { main.post { rejoin() } }
              })
            },
          )),
        )
        // room is assigned before connect, so the identity check in watchRoom already matches this
        // room's early events.
        room = newRoom
        audio = handler
        watchRoom(newRoom)
        newRoom.connect(lkUrl, lkToken)
        newRoom.localParticipant.setMicrophoneEnabled(!muted)
        rejoinFails = 0
        connected = true
        keepAwake(true)
        startWatchdog()
        update()
        if (first) emit("voice_joined")
      } catch (t: Throwable) {
        // The post-increment gives increasing backoff: a failure with rejoinFails at 0 sets it to
        // 1 and retries after 3000 ms; at 4 it becomes 5 and waits 15000 ms; at 5 the check fails
        // and the error path runs.
        if (!first && !leaving && rejoinFails++ < 5) { main.postDelayed({ rejoin() }, rejoinFails * 3000L); return@launch }
        emit("voice_error:" + (t.message ?: "не удалось подключиться"))
        connected = false
        stopSelf()
      }
    }
  }

  private fun watchRoom(r: Room) {
    roomEvents?.cancel()
    roomEvents = scope.launch {
      r.events.collect { e ->
        if (room !== r) return@collect
        when (e) {
          is RoomEvent.Disconnected -> when (e.reason) {
            // These reasons are treated as final and cause no reconnect; any other reason rejoins
            // after one second.
            DisconnectReason.CLIENT_INITIATED, DisconnectReason.DUPLICATE_IDENTITY,
            DisconnectReason.PARTICIPANT_REMOVED, DisconnectReason.ROOM_DELETED,
            DisconnectReason.ROOM_CLOSED -> {}
            else -> main.postDelayed({ rejoin() }, 1000)
          }
          is RoomEvent.Reconnected -> main.postDelayed({ healAudio(force = true) }, 500)
          else -> {}
        }
      }
    }
  }

  /**
   * Clears room and audio at once, so checkPlayout, healAudio and the watchdog do nothing while
   * the old room is being released.
   */
  internal fun rejoin() {
    if (leaving || rejoining || !connected || lkUrl.isBlank()) return
    rejoining = true
    val old = room
    room = null
    audio = null
    roomEvents?.cancel(); roomEvents = null
    scope.launch {
      try { old?.disconnect() } catch (_: Throwable) {}
      try { old?.release() } catch (_: Throwable) {}
      // Pauses 700 ms after release before connectRoom builds the next room.
      delay(700)
      rejoining = false
      if (!leaving) connectRoom(first = false)
    }
  }

  internal fun checkPlayout() {
    val r = room ?: return
    // Returns when playout is running, the service is leaving or rejoining, or the room is not
    // fully connected.
    if (playing || leaving || rejoining || r.state != Room.State.CONNECTED) return
    // Silence counts as a fault only when some remote participant publishes audio that should be
    // playing.
    if (r.remoteParticipants.values.any { it.audioTrackPublications.isNotEmpty() }) rejoin()
  }

  private fun startWatchdog() {
    // Removes any pending watchdog run first, so calling this again does not stack several loops.
    main.removeCallbacks(watchdog)
    main.postDelayed(watchdog, 3000)
  }

  internal fun healAudio(force: Boolean = false) {
    val a = audio ?: return
    val now = System.currentTimeMillis()
    // Example: lastHeal 10000 and now 13000 give a gap of 3000, under 5000, so an unforced call
    // returns; force skips this check.
    if (!force && now - lastHeal < 5000) return
    lastHeal = now
    try { a.stop(); a.start() } catch (_: Throwable) {}
  }

  private fun toggleMute() {
    // The flag flips at once; with no room, only presence, the notification and the event update.
    muted = !muted
    Presence.setMuted(muted)
    scope.launch {
      try { room?.localParticipant?.setMicrophoneEnabled(!muted) } catch (_: Throwable) {}
      update()
      emit(if (muted) "voice_muted" else "voice_unmuted")
    }
  }

  private fun leave() {
    // Set first so that guarded callbacks such as rejoin, checkPlayout and the watchdog stop
    // acting.
    leaving = true
    // Drops every pending main-thread post, including the watchdog and delayed rejoin or heal
    // calls.
    main.removeCallbacksAndMessages(null)
    Presence.stop()
    roomEvents?.cancel(); roomEvents = null
    val r = room; room = null
    audio = null
    try { r?.disconnect() } catch (_: Throwable) {}
    try { r?.release() } catch (_: Throwable) {}
    connected = false
    keepAwake(false)
    emit("voice_left")
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun keepAwake(on: Boolean) {
    try {
      if (on) {
        if (wake == null) {
          val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
          wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sapp:voice")
        }
        // Created once, then acquired with a timeout of 6 × 60 × 60 × 1000 = 21,600,000 ms (six
        // hours), so the lock ends even if it is never released.
        if (wake?.isHeld != true) wake?.acquire(6 * 60 * 60 * 1000L)
      } else if (wake?.isHeld == true) wake?.release()
    } catch (_: Throwable) {}
  }

  private fun createChannel() {
    // Notification channels exist only from API 26; an existing channel is left as it is.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val m = getSystemService(NotificationManager::class.java)
    if (m.getNotificationChannel(CH_ID) != null) return
    m.createNotificationChannel(
      NotificationChannel(CH_ID, "Голосовой канал", NotificationManager.IMPORTANCE_LOW).apply {
        description = "Идёт разговор в SAPP"
        setShowBadge(false)
        setSound(null, null)
      }
    )
  }

  /**
   * Reads channelName and muted from the companion, so update must run after either one changes.
   */
  private fun buildNotification(): Notification {
    val open = PendingIntent.getActivity(
      this, 0,
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE
    )
    return NotificationCompat.Builder(this, CH_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(channelName.ifBlank { "Голосовой канал" })
      .setContentText(if (muted) "Микрофон выключен" else "Микрофон включён")
      .setContentIntent(open)
      .setOngoing(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .addAction(buildAction(this, ACTION_MUTE, if (muted) "Включить микрофон" else "Выключить микрофон", R.mipmap.ic_launcher))
      .addAction(buildAction(this, ACTION_LEAVE, "Выйти", R.mipmap.ic_launcher))
      .build()
  }

  private fun update() {
    // Posting under the same NOTIF_ID replaces the foreground notification in place.
    try { getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification()) } catch (_: Throwable) {}
  }

  private fun emit(ev: String) {
    // Exceptions thrown by the listener are swallowed and do not reach the service.
    try { onEvent?.invoke(ev) } catch (_: Throwable) {}
  }

  override fun onDestroy() {
    leaving = true
    main.removeCallbacksAndMessages(null)
    Presence.stop()
    try { room?.disconnect() } catch (_: Throwable) {}
    try { room?.release() } catch (_: Throwable) {}
    connected = false
    keepAwake(false)
    session?.release(); session = null
    // Cancelling the scope also stops the room event collector and any connect or rejoin coroutine
    // still running.
    scope.cancel()
    super.onDestroy()
  }
}

/**
 * Builds a notification button whose intent returns to onStartCommand with the given action; the
 * request code comes from the action string, so each action gets its own code.
 */
private fun buildAction(ctx: VoiceService, action: String, title: String, icon: Int) =
  NotificationCompat.Action(
    icon, title,
    PendingIntent.getService(
      ctx, action.hashCode(),
      Intent(ctx, VoiceService::class.java).setAction(action),
      PendingIntent.FLAG_IMMUTABLE
    )
  )
