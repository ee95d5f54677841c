/*
 * Stand-in for WebRTC's audio device module in the LiveKit SDK (see LiveKit.kt). The builder keeps
 * the playout callbacks, which the phone's playout (here a test) calls.
 */
package livekit.org.webrtc.audio

class JavaAudioDeviceModule {
  interface AudioTrackStateCallback {
    fun onWebRtcAudioTrackStart()
    fun onWebRtcAudioTrackStop()
  }

  interface AudioTrackErrorCallback {
    fun onWebRtcAudioTrackInitError(msg: String?)
    fun onWebRtcAudioTrackStartError(code: AudioTrackStartErrorCode?, msg: String?)
    fun onWebRtcAudioTrackError(msg: String?)
  }

  enum class AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

  class Builder {
    var stateCallback: AudioTrackStateCallback? = null
      private set
    var errorCallback: AudioTrackErrorCallback? = null
      private set

    fun setAudioTrackStateCallback(callback: AudioTrackStateCallback?) = apply { stateCallback = callback }

    fun setAudioTrackErrorCallback(callback: AudioTrackErrorCallback?) = apply { errorCallback = callback }
  }
}
