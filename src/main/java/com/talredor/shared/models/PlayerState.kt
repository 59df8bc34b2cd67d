/*
 * Names the six states a player can be in, including Error.
 */
package com.talredor.shared.models

enum class PlayerState {
    Idle,
    Loading,
    Playing,
    Paused,
    Ended,
    Error
}
