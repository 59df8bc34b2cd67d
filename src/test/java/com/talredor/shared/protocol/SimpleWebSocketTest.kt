package com.talredor.shared.protocol

import java.io.ByteArrayOutputStream
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleWebSocketTest {
    private fun handshake(request: String): String? {
        val answer = ByteArrayOutputStream()
        val socket = object : Socket() {
            override fun getInputStream() = request.byteInputStream()
            override fun getOutputStream() = answer
        }
        return if (SimpleWebSocket.acceptHandshake(socket)) answer.toString() else null.also { assertEquals(0, answer.size()) }
    }

    private fun frame(head: Int, text: String, key: ByteArray = byteArrayOf(7, -3, 99, 42)): ByteArray {
        val data = text.toByteArray()
        val length = if (data.size < 126) byteArrayOf((0x80 or data.size).toByte())
        else byteArrayOf((0x80 or 126).toByte(), (data.size shr 8).toByte(), data.size.toByte())
        return byteArrayOf(head.toByte()) + length + key + ByteArray(data.size) { (data[it].toInt() xor key[it % 4].toInt()).toByte() }
    }

    @Test
    fun handshakeAnswersTheRfcSampleAndRefusesPlainHttp() {
        val answer = handshake("GET /chat HTTP/1.1\r\nHost: tv\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")!!
        assertTrue(answer.startsWith("HTTP/1.1 101"))
        assertTrue(answer.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"))
        assertNull(handshake("GET / HTTP/1.1\r\nHost: tv\r\n\r\n"))
    }

    @Test
    fun readsMaskedLongAndFragmentedMessagesUntilClose() {
        val long = "Bài hát ".repeat(40)
        val input = (frame(0x81, long) + frame(0x01, "Hel") + frame(0x89, "") + frame(0x80, "lo") +
            frame(0x88, "")).inputStream()
        assertEquals(long, SimpleWebSocket.readText(input))
        assertEquals("Hello", SimpleWebSocket.readText(input))
        assertNull(SimpleWebSocket.readText(input))
    }
}
