/*
 * Stand-in for the LiveKit SDK's room (see LiveKit.kt). It reaches the server over TCP at the URL's
 * host and port and sends the token as a line; when the server ends the connection, its last line
 * names the DisconnectReason.
 */
package io.livekit.android.room

import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import java.io.IOException
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class LocalParticipant {
  @Volatile var isMicrophoneEnabled = false
    private set

  /**
   * This stub only sets the flag and reports success, with no track captured or published, unlike
   * the LiveKit SDK, where enabling the microphone creates and publishes an audio track.
   */
  suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
    isMicrophoneEnabled = enabled
    return true
  }
}

class RemoteParticipant {
  val audioTrackPublications = mutableListOf<String>()
}

class Room(
  val options: RoomOptions,
  private val audioHandler: AudioSwitchHandler?,
  val audioDeviceModule: JavaAudioDeviceModule.Builder,
) {
  enum class State { CONNECTING, CONNECTED, DISCONNECTED }

  @Volatile var state = State.DISCONNECTED
    private set
  val events = EventListenable<RoomEvent>()
  val localParticipant = LocalParticipant()
  val remoteParticipants = mutableMapOf<String, RemoteParticipant>()
  @Volatile private var socket: Socket? = null

  suspend fun connect(url: String, token: String) {
    val uri = URI(url)
    val port = if (uri.port > 0) uri.port else if (uri.scheme == "wss") 443 else 80
    state = State.CONNECTING
    val s = try {
      withContext(Dispatchers.IO) {
        Socket(uri.host, port).apply { getOutputStream().write("$token\n".toByteArray()) }
      }
    } catch (e: IOException) {
      state = State.DISCONNECTED
      throw e
    }
    socket = s
    state = State.CONNECTED
    audioHandler?.start()
    thread(isDaemon = true) {
      var last = ""
      try { s.getInputStream().bufferedReader().forEachLine { last = it.trim() } } catch (_: IOException) {}
      val reason = if (socket !== s) DisconnectReason.CLIENT_INITIATED
        else DisconnectReason.entries.find { it.name == last } ?: DisconnectReason.UNKNOWN_REASON
      state = State.DISCONNECTED
      events.post(RoomEvent.Disconnected(reason))
    }
  }

  fun disconnect() {
    val s = socket ?: return
    socket = null
    s.close()
    audioHandler?.stop()
  }

  fun release() {
    disconnect()
    events.channel.close()
  }
}
