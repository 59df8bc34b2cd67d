package com.talredor.player.license

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerLicenseManagerTest {
    private fun refreshAgainst(answer: String): PlayerLicenseManager.LicenseState {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/exec"
            return PlayerLicenseManager(RuntimeEnvironment.getApplication(), url).refresh()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun serverStatusAndClockDecideTheLock() {
        val active = refreshAgainst("""{"status":"active"}""")
        assertFalse(active.locked)
        assertEquals("Thiet bi da kich hoat.", active.message)

        val now = System.currentTimeMillis()
        val firstSeen = now - TimeUnit.DAYS.toMillis(31)
        val expired = refreshAgainst("""{"status":"trial","firstSeenMs":$firstSeen,"serverNowMs":$now}""")
        assertTrue(expired.locked)
        assertEquals(0L, expired.trialRemainingMs)
    }
}
