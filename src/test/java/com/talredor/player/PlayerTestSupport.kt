package com.talredor.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talredor.shared.protocol.SimpleWebSocket
import java.net.Socket
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does. */
fun launchPlayer(): ActivityController<MainActivity> = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
).setup()

/** Runs the main looper, where work from other threads lands, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

fun MainActivity.screenText() = visibleTexts(window.decorView).joinToString("\n")

/** A phone: a WebSocket client of the player on port 8080. */
class Phone : AutoCloseable {
    val socket = Socket("127.0.0.1", 8080).apply { soTimeout = 5_000 }

    init {
        socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: tv\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
        val response = StringBuilder()
        while (!response.endsWith("\r\n\r\n")) response.append(socket.getInputStream().read().also { check(it >= 0) }.toChar())
        check(response.startsWith("HTTP/1.1 101")) { response }
    }

    fun send(text: String) = SimpleWebSocket.writeText(socket.getOutputStream(), text, true)

    fun send(type: String, payload: String?) =
        send("""{"messageId":"m","type":"$type","payload":$payload,"senderDeviceId":"phone","createdAt":1}""")

    fun receive(): String? = SimpleWebSocket.readText(socket.getInputStream())

    override fun close() = socket.close()
}
