/*
 * Data for one network-service-discovery entry: host, port, device and session ids, name.
 */
package com.talredor.shared.connection

data class NsdServiceInfo(
    val serviceName: String,
    val serviceType: String = "_android-karaoke._tcp.",
    val host: String,
    val port: Int,
    val tvDeviceId: String,
    val sessionId: String,
    val deviceName: String,
    val appVersion: Int = 1,
)
