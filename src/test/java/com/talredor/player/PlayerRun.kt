/*
 * Runs the player for the number of seconds in the player.seconds property, 60 by default,
 * advancing the main looper 50 ms at a time in step with real time. The screen text is printed
 * only when it differs from the last print. The activity is destroyed at the end, which stops its
 * server.
 */
package com.talredor.player

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: runs the player for -Dplayer.seconds, printing the screen's texts when they change. */
@RunWith(RobolectricTestRunner::class)
class PlayerRun {
    @Test
    fun run() {
        val player = launchPlayer()
        val end = System.currentTimeMillis() + 1000 * System.getProperty("player.seconds", "60").toLong()
        var shown = ""
        while (System.currentTimeMillis() < end) {
            val text = player.get().screenText()
            if (text != shown) println("-----\n$text")
            shown = text
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        player.destroy()
    }
}
