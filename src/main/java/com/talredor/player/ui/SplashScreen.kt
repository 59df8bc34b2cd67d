package com.talredor.player.ui

import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.talredor.player.R
import com.talredor.player.license.PlayerLicenseManager.LicenseState
import java.net.URL
import kotlin.concurrent.thread

/**
 * The start screen, and the lock screen while the licence is locked: then it also shows the
 * device id and the payment QR.
 */
fun SplashScreen(root: FrameLayout, license: LicenseState) {
    val context = root.context
    root.tag = null
    showScreen(root, "splash")
    val column = column(context, 0)
    column.addView(ImageView(context).apply { setImageResource(R.mipmap.ic_launcher) }, LinearLayout.LayoutParams(160, 160))
    column.addView(label(context, context.applicationInfo.loadLabel(context.packageManager).toString()).apply { textSize = 40f })
    column.addView(label(context, license.message))
    if (license.locked) {
        column.addView(label(context, "Mã thiết bị: ${license.deviceId}"))
        val paymentQr = ImageView(context)
        column.addView(paymentQr, LinearLayout.LayoutParams(360, 360))
        thread(name = "player-payment-qr") {
            runCatching { URL(license.paymentQrUrl).openStream().use(BitmapFactory::decodeStream) }
                .getOrNull()?.let { paymentQr.post { paymentQr.setImageBitmap(it) } }
        }
    }
    root.place(column, Gravity.CENTER)
}
