/*
 * Shows a splash while the licence is checked off the main thread, then, only if the licence is
 * not locked, starts the phone WebSocket server, publishes it on the network and builds the QR
 * payload. Phone messages arrive on server threads and go through update, which applies them to
 * the view model on the main thread and, when the state changes, redraws and broadcasts the
 * session to every phone. The ticker bar has its own animator whose restart is tracked by
 * tickerRestartPending. onDestroy stops the ticker, server and network publication.
 */
package com.talredor.player

import android.animation.ObjectAnimator
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import com.talredor.player.connection.*
import com.talredor.player.connection.PlayerWebSocketServer.Companion.DEFAULT_PORT
import com.talredor.player.license.PlayerLicenseManager
import com.talredor.player.state.PlayerViewModel
import com.talredor.player.ui.PlayerRoot
import com.talredor.player.ui.label
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import kotlin.concurrent.thread

class MainActivity : Activity(), PlayerWebSocketServer.Listener {
    lateinit var tickerText: TextView
    /**
     * While true, tickerRestartRunnable may still be queued on tickerText; showTicker removes it
     * only then, and the runnable clears the flag itself before restarting the animator.
     */
    var tickerRestartPending = false
    val tickerRestartRunnable = Runnable { tickerRestartPending = false; tickerAnimator?.start() }
    private var tickerAnimator: ObjectAnimator? = null
    private val server = PlayerWebSocketServer()
    private val nsdPublisher = PlayerNsdPublisher(this)
    private val viewModel = PlayerViewModel()
    private val sessionId = UUID.randomUUID().toString()
    private lateinit var root: FrameLayout
    private lateinit var license: PlayerLicenseManager.LicenseState
    private var allowed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        tickerText = label(this)
        setContentView(root)
        val licenseManager = PlayerLicenseManager(this, BuildConfig.LICENSE_ENDPOINT_URL)
        // The stored local state is read first because render needs license before the network
        // refresh returns.
        license = licenseManager.currentLocalState()
        render()
        // refresh runs on a plain thread; its result reaches the main thread through
        // root.postDelayed.
        thread {
            val checked = licenseManager.refresh()
            // The splash stays a moment even when the licence answers at once.
            root.postDelayed({ onLicenseChecked(checked) }, 1_500)
        }
    }

    private fun onLicenseChecked(checked: PlayerLicenseManager.LicenseState) {
        // The refresh plus the 1.5 s delay can outlast the activity, and then no server must be
        // started.
        if (isDestroyed) return
        license = checked
        allowed = !checked.locked
        if (allowed) {
            val serverUrl = "ws://${firstIpv4()}:$DEFAULT_PORT"
            val name = viewModel.state.deviceName
            val qrPayload = Gson().toJson(QrPayloadFactory().create(serverUrl, checked.deviceId, sessionId, name))
            viewModel.state = viewModel.state.copy(serverUrl = serverUrl, qrPayload = qrPayload)
            server.setListener(this)
            server.start(DEFAULT_PORT)
            nsdPublisher.register(name, DEFAULT_PORT)
        }
        // Runs for both outcomes, so a locked licence replaces the splash with the lock screen.
        render()
    }

    /**
     * A bare connection changes no state; the session is first sent when one of the client's
     * messages changes it.
     */
    override fun onClientConnected(clientId: String) = Unit

    override fun onMessage(clientId: String, message: String) = update { onMessage(clientId, message) }

    override fun onClientDisconnected(clientId: String) = update { onDisconnected(clientId) }

    override fun onError(message: String) {
        Log.e("PlayerWebSocketServer", message)
    }

    /** Applies a change on the main thread; a real change is drawn and sent to every phone. */
    fun update(change: PlayerViewModel.() -> Boolean) = runOnUiThread {
        // change returns false when a message changed nothing, and then nothing is redrawn or
        // broadcast.
        if (viewModel.change()) {
            render()
            server.broadcast(viewModel.sessionMessage(sessionId, license.deviceId))
        }
    }

    /** Scrolls text across the ticker bar, again 5 s after each pass; new text cancels the old. */
    fun showTicker(text: String) {
        // Sending the same text again leaves the running scroll undisturbed.
        if (text == tickerText.text.toString()) return
        tickerAnimator?.cancel()
        if (tickerRestartPending) tickerText.removeCallbacks(tickerRestartRunnable)
        tickerRestartPending = false
        tickerText.text = text
        tickerText.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        val width = resources.displayMetrics.widthPixels.toFloat()
        val textWidth = tickerText.paint.measureText(text)
        // Starts just off the right edge and ends when the whole text has left on the left.
        tickerAnimator = ObjectAnimator.ofFloat(tickerText, "translationX", width, -textWidth).apply {
            // About 8 ms per pixel travelled: a 1920 px screen and 400 px of text give (1920 +
            // 400) × 8 = 18560 ms.
            duration = ((width + textWidth) * 8).toLong()
            interpolator = LinearInterpolator()
            addListener(TickerAnimatorListener(this@MainActivity))
            if (text.isNotBlank()) start()
        }
    }

    private fun firstIpv4() = NetworkInterface.getNetworkInterfaces().asSequence().filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.asSequence() }.firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"

    override fun onDestroy() {
        // Cancels the animator and any queued restart before the views go away.
        showTicker("")
        server.stop()
        nsdPublisher.unregister()
        super.onDestroy()
    }

    private fun render() = PlayerRoot(this, root, license, allowed, viewModel.state)
}
