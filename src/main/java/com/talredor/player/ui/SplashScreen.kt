/*
 * Rebuilds root on every call with the app icon, the app label and the licence message, adding the
 * device id and a payment QR when the licence is locked.
 */
package com.talredor.player.ui

import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.talredor.player.R
import com.talredor.player.license.PlayerLicenseManager.LicenseState
import java.net.URL
import kotlin.concurrent.thread

/** The start screen; while the licence is locked, the lock screen with the payment QR. */
fun SplashScreen(root: FrameLayout, license: LicenseState) {
    val context = root.context
    root.removeAllViews()
    val column = column(context, 0)
    column.addView(ImageView(context).apply { setImageResource(R.mipmap.ic_launcher) })
    column.addView(label(context, context.applicationInfo.loadLabel(context.packageManager).toString()).apply { textSize = 40f })
    column.addView(label(context, license.message))
    if (license.locked) {
        column.addView(label(context, "Mã thiết bị: ${license.deviceId}"))
        val paymentQr = ImageView(context)
        column.addView(paymentQr)
        // The QR image is downloaded off the main thread and set through post; a failed download
        // or decode leaves the image empty.
        thread {
            runCatching { URL(license.paymentQrUrl).openStream().use(BitmapFactory::decodeStream) }
                .getOrNull()?.let { paymentQr.post { paymentQr.setImageBitmap(it) } }
        }
    }
    root.place(column, Gravity.CENTER)
}
