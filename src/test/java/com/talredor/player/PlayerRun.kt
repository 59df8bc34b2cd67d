package com.talredor.player

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches the player and keeps its main looper running for -Dplayer.seconds, printing
 * the screen's visible texts whenever they change. Any WebSocket client on port 8080 is a phone.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerRun {
    @Test
    fun run() {
        val player = launchPlayer()
        val end = System.currentTimeMillis() + 1000 * System.getProperty("player.seconds", "60").toLong()
        var shown = ""
        while (System.currentTimeMillis() < end) {
            val text = player.get().screenText()
            if (text != shown) println("----- screen -----\n$text").also { shown = text }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        player.pause().stop().destroy()
    }
}
