/*
 * Identifies a connected remote by id and name, with its connection timestamp.
 */
package com.talredor.shared.models

data class RemoteDevice(
    val deviceId: String,
    val name: String,
    val connectedAt: Long
)
