/*
 * Holds everything the TV screens draw as one immutable value; the view model swaps in modified
 * copies and compares old and new to detect a change.
 */
package com.talredor.player.state

import com.talredor.shared.models.PlayerState
import com.talredor.shared.models.RemoteDevice
import com.talredor.shared.models.Song

data class PlayerUiState(
    val serverUrl: String = "",
    val qrPayload: String = "",
    val deviceName: String = "1Touch Karaoke TV",
    val connectedRemotes: List<RemoteDevice> = emptyList(),
    val currentSong: Song? = null,
    val queue: List<Song> = emptyList(),
    val playerState: PlayerState = PlayerState.Idle,
    val volume: Int = 80,
    val vocalEnabled: Boolean = true,
)
