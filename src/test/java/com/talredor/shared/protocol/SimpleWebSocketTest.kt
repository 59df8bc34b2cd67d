/*
 * Builds masked client frames by hand and reads them back with readText from one stream, checking
 * the 2-byte length form, fragment joining, skipped pings and the null on close.
 */
package com.talredor.shared.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SimpleWebSocketTest {
    private fun frame(head: Int, text: String): ByteArray {
        val data = text.toByteArray()
        val key = byteArrayOf(7, -3, 99, 42)
        // -2 is 0xFE: the mask bit plus 126, followed by a 2-byte length.
        val length = if (data.size < 126) byteArrayOf((0x80 or data.size).toByte()) else byteArrayOf(-2, (data.size shr 8).toByte(), data.size.toByte())
        return byteArrayOf(head.toByte()) + length + key + ByteArray(data.size) { (data[it].toInt() xor key[it % 4].toInt()).toByte() }
    }

    @Test
    fun readsMaskedLongAndFragmentedMessagesUntilClose() {
        val long = "Bài hát ".repeat(40)
        // The long text is 400 bytes, forcing the 2-byte length; the ping between "Hel" and its
        // final continuation frame must be skipped, and the close frame ends reading.
        val input = (frame(0x81, long) + frame(0x01, "Hel") + frame(0x89, "") + frame(0x80, "lo") + frame(0x88, "")).inputStream()
        assertEquals(long, SimpleWebSocket.readText(input))
        assertEquals("Hello", SimpleWebSocket.readText(input))
        assertNull(SimpleWebSocket.readText(input))
    }
}
