package com.talredor.player

import android.content.Context
import android.provider.Settings
import java.net.ConnectException
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var player: ActivityController<MainActivity>? = null

    @After
    fun leave() {
        player?.destroy()
    }

    @Test
    fun splashShowsLicenceMessageThenPlayerAcceptsPhones() {
        val player = launchPlayer().also { player = it }
        assertTrue(player.get().screenText().contains("TalreDor Player\nDang kiem tra kich hoat..."))
        waitFor { player.get().screenText().contains("1Touch Karaoke TV") }
        Phone().close()
    }

    @Test
    fun expiredTrialShowsLockScreenAndListensNowhere() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tv-42")
        app.getSharedPreferences("player_license", Context.MODE_PRIVATE).edit()
            .putLong("trial_started_at", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)).commit()
        val player = launchPlayer().also { player = it }
        waitFor { player.get().screenText().contains("Khong ket noi duoc may chu kich hoat.\nMã thiết bị: tv-42") }
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8080) }
    }
}
