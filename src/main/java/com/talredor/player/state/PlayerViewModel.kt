/*
 * Turns phone commands and playback-page events into new PlayerUiState copies held in state.
 * onMessage reads the type field, picks the payload class from it, decodes the full message and
 * passes the payload to command, while onPlayerEvent maps event names directly. Every update goes
 * through change, which reports whether the new copy differs. The remotes map, keyed by client id
 * in join order, is the source of connectedRemotes, so the two are updated together.
 */
package com.talredor.player.state

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.talredor.shared.models.*
import com.talredor.shared.models.CommandType.*
import java.util.UUID

/** Applies the phones' commands and the player's events to the state, on the main thread; true on a change. */
class PlayerViewModel(var state: PlayerUiState = PlayerUiState()) {
    private val gson = Gson()
    private val remotes = LinkedHashMap<String, RemoteDevice>()

    /** A message that can't be read (bad JSON, unknown type, missing payload) changes nothing. */
    fun onMessage(clientId: String, text: String): Boolean = runCatching {
        val json = JsonParser.parseString(text).asJsonObject
        // A missing type field or a name that matches no CommandType throws here, and runCatching
        // turns that into false.
        val type = CommandType.valueOf(json["type"].asString)
        val payloadClass = when (type) {
            HELLO -> RemoteDevice::class.java
            ADD_TO_QUEUE, ADD_PRIORITY -> Song::class.java
            else -> JsonElement::class.java
        }
        // The parameterised type makes Gson build the payload as a RemoteDevice or Song for those
        // commands and keeps every other payload as a raw JSON tree.
        val message = gson.fromJson<WebSocketMessage<Any?>>(json, TypeToken.getParameterized(WebSocketMessage::class.java, payloadClass).type)
        // If command throws, for example on a null payload or a missing field, state stays as it
        // was because change assigns only after update returns.
        change { command(clientId, type, message.payload) }
    }.getOrDefault(false)

    /**
     * An unknown client id returns false without touching state.
     */
    fun onDisconnected(clientId: String) = remotes.remove(clientId) != null && change { copy(connectedRemotes = remotes.values.toList()) }

    /** The player page's events: playing, paused, ended (the next song plays) and error. */
    fun onPlayerEvent(event: String) = change {
        when (event) {
            "playing" -> copy(playerState = PlayerState.Playing)
            "paused" -> copy(playerState = PlayerState.Paused)
            "ended" -> next(PlayerState.Ended)
            "error" -> copy(playerState = PlayerState.Error)
            else -> this
        }
    }

    fun sessionMessage(sessionId: String, tvDeviceId: String): String {
        val now = System.currentTimeMillis()
        val session = with(state) {
            PlayerSession(sessionId, serverUrl, tvDeviceId, connectedRemotes, currentSong, queue, playerState, volume, vocalEnabled, now)
        }
        return gson.toJson(WebSocketMessage(UUID.randomUUID().toString(), "PLAYER_SESSION", session, tvDeviceId, now))
    }

    private fun PlayerUiState.command(clientId: String, type: CommandType, payload: Any?): PlayerUiState {
        val song = payload as? Song
        val json = payload as? JsonObject
        return when (type) {
            HELLO -> {
                remotes[clientId] = (payload as RemoteDevice).copy(connectedAt = System.currentTimeMillis())
                copy(connectedRemotes = remotes.values.toList())
            }
            ADD_TO_QUEUE -> if (currentSong == null) copy(currentSong = song!!, playerState = PlayerState.Loading) else copy(queue = queue + song!!)
            // The song goes after the last priority song, so priority requests keep their arrival
            // order ahead of normal ones; with none, indexOfLast gives -1 and the song lands at
            // index 0.
            ADD_PRIORITY -> copy(queue = queue.toMutableList().apply { add(queue.indexOfLast { it.priority } + 1, song!!.copy(priority = true)) })
            REMOVE_FROM_QUEUE -> copy(queue = queue.filter { it.id != json!!["songId"].asString })
            MOVE_QUEUE_ITEM -> {
                // first throws for an id not in the queue, so the whole message is ignored.
                val moved = queue.first { it.id == json!!["songId"].asString }
                val rest = queue - moved
                // toIndex counts positions in the list without the moved song and is clamped, so
                // 99 with 4 other songs appends at index 4.
                copy(queue = rest.toMutableList().apply { add(json!!["toIndex"].asInt.coerceIn(0, rest.size), moved) })
            }
            PLAY_PAUSE -> when {
                currentSong == null -> this
                playerState == PlayerState.Paused -> copy(playerState = PlayerState.Playing)
                playerState == PlayerState.Playing || playerState == PlayerState.Loading -> copy(playerState = PlayerState.Paused)
                else -> this
            }
            NEXT -> next(PlayerState.Idle)
            SET_VOLUME -> copy(volume = json!!["volume"].asInt.coerceIn(0, 100))
            TOGGLE_VOCAL -> copy(vocalEnabled = !vocalEnabled)
        }
    }

    private fun PlayerUiState.next(whenEmpty: PlayerState) = queue.firstOrNull()
        ?.let { copy(currentSong = it, queue = queue.drop(1), playerState = PlayerState.Loading) }
        ?: copy(currentSong = null, playerState = whenEmpty)

    private inline fun change(update: PlayerUiState.() -> PlayerUiState): Boolean {
        val before = state
        state = state.update()
        // Data-class equality compares every field, so PLAY_PAUSE with no current song reports no
        // change.
        return state != before
    }
}
