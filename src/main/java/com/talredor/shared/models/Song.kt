/*
 * Data class for one requested song with its video id, display fields, requester and priority
 * flag.
 */
package com.talredor.shared.models

data class Song(
    val id: String,
    val youtubeVideoId: String,
    val title: String,
    val channelTitle: String,
    val thumbnailUrl: String,
    val duration: Long?,
    val requestedBy: String,
    val priority: Boolean,
    val createdAt: Long
)
