package com.talredor.player

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.talredor.player.connection.PlayerNsdPublisher
import com.talredor.player.connection.PlayerWebSocketServer
import com.talredor.player.license.PlayerLicenseManager
import com.talredor.player.state.PlayerUiState
import com.talredor.player.ui.PlayerRoot
import kotlin.concurrent.thread

class MainActivity : Activity() {
    lateinit var tickerText: TextView
    var tickerRestartPending = false
    val tickerRestartRunnable = Runnable { tickerRestartPending = false }

    private val server = PlayerWebSocketServer()
    private val nsdPublisher = PlayerNsdPublisher(this)
    private lateinit var root: FrameLayout
    private lateinit var license: PlayerLicenseManager.LicenseState
    private var allowed = false
    private var state = PlayerUiState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        tickerText = TextView(this)
        setContentView(root)
        val licenseManager = PlayerLicenseManager(this, BuildConfig.LICENSE_ENDPOINT_URL)
        license = licenseManager.currentLocalState()
        render()
        thread(name = "player-license") {
            val checked = licenseManager.refresh()
            root.postDelayed({ onLicenseChecked(checked) }, SPLASH_MS)
        }
    }

    /** Starts the player when the licence allows; a locked licence keeps the splash as the lock screen. */
    private fun onLicenseChecked(checked: PlayerLicenseManager.LicenseState) {
        if (isDestroyed) return
        license = checked
        allowed = !checked.locked
        if (allowed) {
            server.start(PlayerWebSocketServer.DEFAULT_PORT)
            nsdPublisher.register(state.deviceName, PlayerWebSocketServer.DEFAULT_PORT)
        }
        render()
    }

    override fun onDestroy() {
        server.stop()
        nsdPublisher.unregister()
        super.onDestroy()
    }

    private fun render() = PlayerRoot(this, root, license, allowed, state)

    companion object {
        /** The splash stays at least this long, even when the licence answers at once. */
        private const val SPLASH_MS = 1_500L
    }
}
