/*
 * Packs the server URL, TV device id, session id and device name into a QR connection payload,
 * with deviceName stored as tvDeviceName.
 */
package com.talredor.player.connection

import com.talredor.shared.connection.QrConnectionPayload

class QrPayloadFactory {
    fun create(
        serverUrl: String,
        tvDeviceId: String,
        sessionId: String,
        deviceName: String,
    ): QrConnectionPayload = QrConnectionPayload(
        tvDeviceId = tvDeviceId,
        sessionId = sessionId,
        serverUrl = serverUrl,
        tvDeviceName = deviceName,
    )
}
