/*
 * Read-only data class holding one session's full state: its remotes, current song, queue, player
 * state, volume and vocal flag.
 */
package com.talredor.shared.models

/**
 * currentSong is nullable, while queue and connectedRemotes are non-null lists that may be empty.
 */
data class PlayerSession(
    val sessionId: String,
    val serverUrl: String,
    val tvDeviceId: String,
    val connectedRemotes: List<RemoteDevice>,
    val currentSong: Song?,
    val queue: List<Song>,
    val playerState: PlayerState,
    val volume: Int,
    val vocalEnabled: Boolean,
    val updatedAt: Long
)
