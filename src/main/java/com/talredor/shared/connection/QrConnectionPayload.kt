/*
 * Fields a connection QR payload carries: server URL, device and session ids.
 */
package com.talredor.shared.connection

data class QrConnectionPayload(
    val app: String = "TalreDor",
    val version: Int = 1,
    val serverUrl: String,
    val tvDeviceId: String,
    val sessionId: String,
    val tvDeviceName: String,
)
