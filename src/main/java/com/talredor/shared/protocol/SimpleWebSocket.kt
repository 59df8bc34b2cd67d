package com.talredor.shared.protocol

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.MessageDigest
import java.util.Locale
import kotlin.random.Random

/**
 * The RFC 6455 subset the player and its remotes speak: the upgrade handshake and text frames.
 */
object SimpleWebSocket {
    private const val ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    /** Answers an HTTP upgrade request with 101; false when the request is not a WebSocket upgrade. */
    fun acceptHandshake(socket: Socket): Boolean {
        val input = socket.getInputStream()
        val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.drop(1)
            .mapNotNull { line -> line.split(":", limit = 2).takeIf { it.size == 2 } }
            .associate { (name, value) -> name.trim().lowercase(Locale.ROOT) to value.trim() }
        val key = headers["sec-websocket-key"]
        if (!headers["upgrade"].equals("websocket", ignoreCase = true) || key == null) return false
        val accept = Base64.encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).toByteArray()), Base64.NO_WRAP)
        socket.getOutputStream().apply {
            write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            flush()
        }
        return true
    }

    /** Reads one whole text message, joining continuation frames; null on a close frame or end of stream. */
    fun readText(input: InputStream): String? {
        val message = ByteArrayOutputStream()
        while (true) {
            val head = readBytes(input, 2) ?: return null
            val opcode = head[0].toInt() and 0x0F
            val length = when (val short = head[1].toInt() and 0x7F) {
                126 -> readBytes(input, 2)
                127 -> readBytes(input, 8)
                else -> byteArrayOf(short.toByte())
            }?.fold(0L) { value, byte -> value shl 8 or (byte.toLong() and 0xFF) } ?: return null
            val mask = if (head[1].toInt() and 0x80 != 0) readBytes(input, 4) ?: return null else null
            val data = readBytes(input, length.toInt()) ?: return null
            mask?.let { for (i in data.indices) data[i] = (data[i].toInt() xor it[i % 4].toInt()).toByte() }
            when (opcode) {
                0x8 -> return null
                0x9, 0xA -> continue
                else -> message.write(data)
            }
            if (head[0].toInt() and 0x80 != 0) return message.toString("UTF-8")
        }
    }

    /** Writes text as one final frame; clients must mask, servers must not. */
    fun writeText(output: OutputStream, text: String, mask: Boolean) {
        val data = text.toByteArray(Charsets.UTF_8)
        val frame = ByteArrayOutputStream()
        frame.write(0x81)
        val maskBit = if (mask) 0x80 else 0
        val lengthBytes = when {
            data.size < 126 -> { frame.write(maskBit or data.size); 0 }
            data.size <= 0xFFFF -> { frame.write(maskBit or 126); 2 }
            else -> { frame.write(maskBit or 127); 8 }
        }
        for (i in lengthBytes - 1 downTo 0) frame.write((data.size.toLong() shr (8 * i)).toInt())
        val key = if (mask) Random.nextBytes(4).also { frame.write(it) } else null
        data.forEachIndexed { i, byte -> frame.write(key?.let { byte.toInt() xor it[i % 4].toInt() } ?: byte.toInt()) }
        output.write(frame.toByteArray())
        output.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            when (val byte = input.read()) {
                -1 -> return if (line.size() == 0) null else line.toString("UTF-8")
                '\n'.code -> return line.toString("UTF-8").trimEnd('\r')
                else -> line.write(byte)
            }
        }
    }

    private fun readBytes(input: InputStream, count: Int): ByteArray? {
        val bytes = ByteArray(count)
        var read = 0
        while (read < count) {
            val n = input.read(bytes, read, count - read)
            if (n < 0) return null
            read += n
        }
        return bytes
    }
}
