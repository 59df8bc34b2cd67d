/*
 * Starts MainActivity under Robolectric and drives its real server on port 8080 through Phone
 * clients. The licence result and server callbacks are posted to the main looper, so waitFor
 * advances that looper in virtual time while sleeping in real time. Screens are checked through
 * the joined text of visible views and through views found by tag. The tests cover the splash, an
 * expired trial, phones joining and leaving, ignored bad messages, the QR content and queue
 * playback.
 */
package com.talredor.player

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.talredor.player.ui.PlayerEvents
import com.talredor.shared.protocol.SimpleWebSocket
import java.net.ConnectException
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity started as the launcher does. */
fun launchPlayer() = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()

/** Runs the main looper, where other threads' work lands, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // Up to 500 rounds of 20 ms each, about 10 s; the 1.5 s splash delay passes in virtual time
    // after about 75 rounds.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        // Real sleep gives the server threads time to deliver what the looper then runs.
        Thread.sleep(20)
    }
    fail("timed out")
}

/**
 * Visible non-blank texts in view-tree order, one per line, so tests can match adjacent labels
 * joined by a newline.
 */
fun MainActivity.screenText() = texts(window.decorView).joinToString("\n")

private fun texts(view: View): List<String> = when {
    // A hidden view hides its whole subtree as well.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The payload is inserted as raw JSON, so no payload gives "payload":null.
 */
fun message(type: String, payload: String? = null) = """{"type":"$type","payload":$payload}"""

fun song(id: String) = """{"id":"$id","youtubeVideoId":"video-$id","title":"Bài $id","channelTitle":"","thumbnailUrl":"","requestedBy":"An"}"""

/** A phone: a WebSocket client; its handshake uses the RFC 6455 sample key. */
class Phone : AutoCloseable {
    /**
     * Connects at construction, so the player must already be listening; the 5 s timeout makes a
     * stalled read fail instead of hanging.
     */
    private val socket = Socket("127.0.0.1", 8080).apply { soTimeout = 5_000 }
    private val input = socket.getInputStream()

    init {
        socket.getOutputStream().write("GET / HTTP/1.1\r\nUpgrade: websocket\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n".toByteArray())
        val response = StringBuilder()
        // Reads one byte at a time up to the blank line so no frame bytes are taken with the
        // header; EOF fails the check.
        while (!response.endsWith("\r\n\r\n")) response.append(input.read().also { check(it >= 0) }.toChar())
        check(response.startsWith("HTTP/1.1 101") && response.contains("Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"))
    }

    fun send(text: String) = SimpleWebSocket.writeText(socket.getOutputStream(), text, true)

    /** Reads PLAYER_SESSION messages, running the main looper, until a payload passes the check. */
    fun session(check: (JsonObject) -> Boolean): JsonObject {
        var session: JsonObject? = null
        waitFor {
            // Reads only bytes already available so the looper keeps running; messages of other
            // types or failing the check are discarded.
            while (session == null && input.available() > 0) {
                val message = JsonParser.parseString(SimpleWebSocket.readText(input)).asJsonObject
                session = message["payload"].asJsonObject.takeIf { message["type"].asString == "PLAYER_SESSION" && check(it) }
            }
            session != null
        }
        return session!!
    }

    override fun close() = socket.close()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var player: ActivityController<MainActivity>
    private val activity get() = player.get()
    private fun screen(name: String) = activity.window.decorView.findViewWithTag<ViewGroup>(name)
    private fun startPlayer() {
        player = launchPlayer()
        // The phone-count label is the sign that the licence passed and the idle screen, with the
        // server, is up.
        waitFor { activity.screenText().contains("Điện thoại đã kết nối: 0") }
    }

    @After
    fun leave() {
        // Destroying stops the server so the next test can bind port 8080 again.
        player.destroy()
    }

    @Test
    fun splashShowsLicenceThenPlayerAcceptsPhones() {
        player = launchPlayer()
        // Right after setup the splash is still shown, as the licence result waits behind the
        // delay.
        assertTrue(activity.screenText().contains("TalreDor Player\nDang kiem tra kich hoat..."))
        waitFor { activity.screenText().contains("Điện thoại đã kết nối: 0") }
        // Phone's init throws unless the handshake succeeds, so this checks that the server
        // accepts phones.
        Phone().close()
    }

    @Test
    fun expiredTrialShowsLockScreenAndListensNowhere() {
        val app = RuntimeEnvironment.getApplication()
        // A trial started 31 days ago: 31 × 86 400 000 ms.
        app.getSharedPreferences("player_license", Context.MODE_PRIVATE).edit()
            .putLong("trial_started_at", System.currentTimeMillis() - 31 * 86_400_000L).commit()
        player = launchPlayer()
        waitFor { activity.screenText().contains("Khong ket noi duoc may chu kich hoat.\nMã thiết bị: unknown_") }
        // A locked player starts no server, so the connection is refused.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8080) }
    }

    @Test
    fun phonesSayHelloAndLeaveWhileBadMessagesChangeNothing() {
        startPlayer()
        val names = { session: JsonObject -> session["connectedRemotes"].asJsonArray.map { it.asJsonObject["name"].asString }.sorted() }
        Phone().use { first ->
            Phone().use { second ->
                first.send(message("HELLO", """{"deviceId":"1","name":"An"}"""))
                second.send(message("HELLO", """{"deviceId":"2","name":"Bình"}"""))
                // Both phones must see one session listing both names, which shows it goes to
                // every phone.
                listOf(first, second).forEach { phone -> phone.session { names(it) == listOf("An", "Bình") } }
                assertTrue(activity.screenText().contains("Điện thoại đã kết nối: 2"))
            }
            // Closing the second phone removes it from the session.
            first.session { names(it) == listOf("An") }
            // Malformed JSON, an unknown type and HELLO without payload must change nothing; the
            // last HELLO reuses deviceId 1, so the name is replaced, not added.
            listOf("{", message("SING", "{}"), message("HELLO"), message("HELLO", """{"deviceId":"1","name":"Ân"}""")).forEach(first::send)
            first.session { names(it) == listOf("Ân") }
        }
        // The QR bitmap sits in the first child of the idle screen's second child and is decoded
        // with ZXing.
        val qr = ((screen("idle").getChildAt(1) as ViewGroup).getChildAt(0) as ImageView).drawable.let { (it as BitmapDrawable).bitmap }
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val qrText = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        val payload = JsonParser.parseString(qrText).asJsonObject
        assertEquals("TalreDor", payload["app"].asString)
        assertTrue(activity.screenText().contains("${payload["tvDeviceName"].asString}\n${payload["serverUrl"].asString}\n"))
    }

    @Test
    fun queuedSongsPlayInTurnUnderTheTicker() {
        startPlayer()
        Phone().use { phone ->
            listOf("a", "b").forEach { phone.send(message("ADD_TO_QUEUE", song(it))) }
            // The first song becomes current, leaving one in the queue.
            phone.session { it["queue"].asJsonArray.size() == 1 }
        }
        val web = shadowOf(screen("playback").getChildAt(0) as WebView)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("'video-a'"))
        assertTrue(activity.screenText().contains("Bài a - An\nĐang tải | Âm lượng: 80 | Giọng hát: bật\nBài tiếp theo: Bài b"))

        // Calling the page's JavaScript interface directly stands in for the player page reporting
        // that the video ended.
        val events = web.getJavascriptInterface("PlayerEvents") as PlayerEvents
        events.onEvent("ended")
        waitFor { activity.screenText().startsWith("Bài b - An") }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("'video-b'"))
        assertFalse(activity.tickerText.isShown)
        events.onEvent("ended")
        // After the last song ends the player returns to the idle screen.
        waitFor { activity.screenText().contains("Điện thoại đã kết nối: 0") }
    }
}
