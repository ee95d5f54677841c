/*
 * Stand-in for the LiveKit Android SDK, whose WebRTC is native Android code and whose host is a
 * LiveKit server: neither can run here. It holds just the members that VoiceService calls, and
 * talks to its server over a plain TCP line protocol (see Room).
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrackOptions
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class RoomOptions(
  val adaptiveStream: Boolean = false,
  val dynacast: Boolean = false,
  val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
)

class AudioOptions(
  val audioHandler: AudioSwitchHandler? = null,
  val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

object LiveKit {
  fun create(appContext: Context, options: RoomOptions, overrides: LiveKitOverrides): Room {
    val adm = JavaAudioDeviceModule.Builder()
    overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(adm)
    return Room(options, overrides.audioOptions?.audioHandler, adm)
  }
}
