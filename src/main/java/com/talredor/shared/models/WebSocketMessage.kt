/*
 * Generic envelope pairing any payload with a message id, type string, sender and creation time.
 */
package com.talredor.shared.models

data class WebSocketMessage<T>(
    val messageId: String,
    val type: String,
    val payload: T,
    val senderDeviceId: String,
    val createdAt: Long
)
