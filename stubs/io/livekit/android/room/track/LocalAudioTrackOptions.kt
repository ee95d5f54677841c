/* Stand-in for the LiveKit SDK's capture options (see LiveKit.kt). */
package io.livekit.android.room.track

class LocalAudioTrackOptions(
  val noiseSuppression: Boolean = true,
  val echoCancellation: Boolean = true,
  val autoGainControl: Boolean = true,
)
