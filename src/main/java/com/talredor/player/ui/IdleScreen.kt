package com.talredor.player.ui

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.talredor.player.R
import com.talredor.player.license.PlayerLicenseManager
import com.talredor.player.license.PlayerLicenseManager.LicenseState
import com.talredor.player.state.PlayerUiState
import java.util.concurrent.TimeUnit

/**
 * Waits for phones: deviceName and the licence line.
 */
fun IdleScreen(root: FrameLayout, state: PlayerUiState, license: LicenseState) {
    val context = root.context
    if (showScreen(root, "idle")) {
        val panel = column(context, R.drawable.bg_player_panel)
        panel.addView(label(context, state.deviceName).apply { textSize = 32f })
        root.place(panel, Gravity.CENTER)
        root.place(label(context, background = R.drawable.bg_player_status), Gravity.BOTTOM or Gravity.START)
    }
    val daysLeft = (license.trialRemainingMs + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1)
    (root.getChildAt(1) as TextView).text = license.message +
        if (license.status == PlayerLicenseManager.STATUS_TRIAL) " Còn $daysLeft ngày dùng thử." else ""
}
