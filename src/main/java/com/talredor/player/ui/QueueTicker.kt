/*
 * Joins upcoming song titles after a label, or returns empty for no queue.
 */
package com.talredor.player.ui

import com.talredor.shared.models.Song

fun QueueTicker(queue: List<Song>): String {
    if (queue.isEmpty()) return ""
    return "Bài tiếp theo: " + queue.joinToString(separator = " * ") { it.title }
}
