/*
 * Stand-in for the LiveKit SDK's audio handler (see LiveKit.kt): while started, the phone is in
 * communication mode and holds the audio focus.
 */
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager

@Suppress("DEPRECATION")
class AudioSwitchHandler(private val context: Context) {
  private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
  private val audioManager get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  fun setOnAudioFocusChangeListener(listener: AudioManager.OnAudioFocusChangeListener) { focusListener = listener }

  fun start() {
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
  }

  fun stop() {
    audioManager.abandonAudioFocus(focusListener)
    audioManager.mode = AudioManager.MODE_NORMAL
  }
}
