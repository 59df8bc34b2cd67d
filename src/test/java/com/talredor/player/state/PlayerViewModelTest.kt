/*
 * Drives PlayerViewModel directly with the same JSON messages the phones send, checking the queue
 * order, the playback states and the limits on volume and vocal. onMessage returns whether the
 * state changed, which the tests assert for ignored commands.
 */
package com.talredor.player.state

import com.talredor.player.message
import com.talredor.player.song
import com.talredor.shared.models.PlayerState.*
import org.junit.Assert.*
import org.junit.Test

class PlayerViewModelTest {
    private val model = PlayerViewModel()

    private fun send(type: String, payload: String? = null) = model.onMessage("phone", message(type, payload))

    @Test
    fun queueKeepsPriorityOrderAndMovesWithinBounds() {
        listOf("a", "b", "c").forEach { send("ADD_TO_QUEUE", song(it)) }
        listOf("p", "q").forEach { send("ADD_PRIORITY", song(it)) }
        send("MOVE_QUEUE_ITEM", """{"songId":"b","toIndex":99}""")
        send("REMOVE_FROM_QUEUE", """{"songId":"c"}""")
        // a became current; priority songs p and q go ahead of the queued b, and toIndex 99 moves
        // b to the end.
        assertEquals(listOf("a", "p", "q", "b"), listOfNotNull(model.state.currentSong).plus(model.state.queue).map { it.id })
        assertFalse(send("REMOVE_FROM_QUEUE"))
    }

    @Test
    fun playbackVolumeAndVocalFollowTheCommands() {
        assertFalse(send("PLAY_PAUSE"))
        send("ADD_TO_QUEUE", song("a"))
        // With a song, each PLAY_PAUSE toggles, starting from Paused.
        assertEquals(listOf(Paused, Playing, Paused), (1..3).map { send("PLAY_PAUSE"); model.state.playerState })
        model.onPlayerEvent("error")
        assertFalse(send("PLAY_PAUSE"))
        listOf("NEXT", "TOGGLE_VOCAL").forEach { send(it) }
        listOf(150, -5).forEach { send("SET_VOLUME", """{"volume":$it}""") }
        // After a player error and NEXT with nothing queued, the state is the default apart from
        // volume and vocal; SET_VOLUME -5 leaves the volume at 0.
        assertEquals(PlayerUiState(volume = 0, vocalEnabled = false), model.state)
    }
}
