/*
 * Lists nine command kinds covering playback, queue changes, volume and vocal toggling.
 */
package com.talredor.shared.models

enum class CommandType {
    HELLO,
    PLAY_PAUSE,
    NEXT,
    ADD_TO_QUEUE,
    ADD_PRIORITY,
    REMOVE_FROM_QUEUE,
    MOVE_QUEUE_ITEM,
    SET_VOLUME,
    TOGGLE_VOCAL
}
