/* Stand-in for the LiveKit SDK's room events (see LiveKit.kt). */
package io.livekit.android.events

import kotlinx.coroutines.channels.Channel

enum class DisconnectReason {
  UNKNOWN_REASON, CLIENT_INITIATED, DUPLICATE_IDENTITY, PARTICIPANT_REMOVED, ROOM_DELETED, ROOM_CLOSED,
}

sealed class RoomEvent {
  class Disconnected(val reason: DisconnectReason) : RoomEvent()
  class Reconnected : RoomEvent()
}

/** Delivers its events in order to one collector; the room and its host (a test) post them. */
class EventListenable<T> {
  internal val channel = Channel<T>(Channel.UNLIMITED)

  fun post(event: T) { channel.trySend(event) }
}

suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) {
  for (event in channel) action(event)
}
