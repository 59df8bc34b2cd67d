/*
 * Builds the idle screen into root once and afterwards only refreshes its status text. Only when
 * showScreen has just cleared root are the muted looping video, the centred panel with QR, name
 * and URL, and the bottom status label added, in that order. The label is found again as child 2,
 * so that order must hold. The QR, name and URL are set when the screen is built and are not
 * refreshed by later calls.
 */
package com.talredor.player.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talredor.player.R
import com.talredor.player.license.PlayerLicenseManager
import com.talredor.player.state.PlayerUiState
import kotlin.math.ceil

/** Over the looping video: the QR to connect, deviceName, serverUrl, phones, the licence. */
fun IdleScreen(root: FrameLayout, state: PlayerUiState, license: PlayerLicenseManager.LicenseState) {
    val context = root.context
    if (showScreen(root, "idle")) {
        root.addView(VideoView(context).apply {
            setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.background}"))
            setOnPreparedListener { it.isLooping = true; it.setVolume(0f, 0f) }
            start()
        })
        val panel = column(context, R.drawable.bg_player_panel)
        panel.addView(ImageView(context).apply { setBackgroundResource(R.drawable.bg_player_qr); setImageBitmap(qrCode(state.qrPayload)) })
        panel.addView(label(context, state.deviceName).apply { textSize = 32f })
        panel.addView(label(context, state.serverUrl))
        root.place(panel, Gravity.CENTER)
        root.place(label(context, background = R.drawable.bg_player_status), Gravity.BOTTOM or Gravity.START)
    }
    // Remaining trial time rounds up to whole days, so 1.2 days left reads as 2.
    val trial = if (license.status == PlayerLicenseManager.STATUS_TRIAL) " Còn ${ceil(license.trialRemainingMs / 86_400_000.0).toInt()} ngày dùng thử." else ""
    (root.getChildAt(2) as TextView).text = "Điện thoại đã kết nối: ${state.connectedRemotes.size}\n${license.message}$trial"
}

private fun qrCode(payload: String): Bitmap {
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 360, 360)
    // Pixel i maps to column i mod width and row i div width of the bit matrix.
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
