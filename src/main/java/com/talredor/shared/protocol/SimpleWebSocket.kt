/*
 * Handles the server side of a WebSocket upgrade, then reads and writes text frames on the
 * socket's streams. acceptHandshake must consume the whole request header before readText reads
 * frames from the same input. Both read paths go through readLine and readBytes, which block until
 * their bytes arrive and return null when the stream ends. writeText always builds one final
 * frame; readText joins frames until one carries the FIN bit.
 */
package com.talredor.shared.protocol

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.MessageDigest
import kotlin.random.Random

/** The RFC 6455 subset that the player and its phones speak: the handshake and text frames. */
object SimpleWebSocket {
    /** Answers a WebSocket upgrade request with 101; false for any other request. */
    fun acceptHandshake(socket: Socket): Boolean {
        val input = socket.getInputStream()
        // Reads lines up to the blank line that ends the header; lines without a colon, such as
        // the request line, are dropped, names are lowercased, and a repeated header keeps its
        // last value.
        val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }
            .map { it.split(":", limit = 2) }.filter { it.size == 2 }
            .associate { (name, value) -> name.trim().lowercase() to value.trim() }
        val key = headers["sec-websocket-key"]
        if (!headers["upgrade"].equals("websocket", ignoreCase = true) || key == null) return false
        // The accept value is Base64 of SHA-1 over the key plus the fixed RFC 6455 GUID; the
        // test's sample key dGhlIHNhbXBsZSBub25jZQ== must give s3pPLMBiTxaQ9kYGzzhZRbK+xOo=.
        val digest = MessageDigest.getInstance("SHA-1").digest("${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray())
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: ${Base64.encodeToString(digest, Base64.NO_WRAP)}\r\n\r\n").toByteArray())
        return true
    }

    /** One whole text message, continuation frames joined; null on a close frame or end of stream. */
    fun readText(input: InputStream): String? {
        val message = ByteArrayOutputStream()
        while (true) {
            val (head, size) = readBytes(input, 2) ?: return null
            // The low 7 bits of the second byte are the length when below 126; 126 means a 2-byte
            // big-endian length follows, 127 an 8-byte one, so 0xFE 0x01 0x90 gives 400.
            val length = when (val short = size.toInt() and 0x7F) {
                126, 127 -> readBytes(input, if (short == 126) 2 else 8)?.fold(0L) { n, b -> n shl 8 or (b.toLong() and 0xFF) } ?: return null
                else -> short.toLong()
            }
            val mask = if (size.toInt() and 0x80 != 0) readBytes(input, 4) ?: return null else null
            val data = readBytes(input, length.toInt()) ?: return null
            mask?.let { for (i in data.indices) data[i] = (data[i].toInt() xor it[i % 4].toInt()).toByte() }
            // The opcode is the low nibble: close ends reading with null, while ping and pong
            // payloads are read and then dropped so they never join the text.
            when (head.toInt() and 0x0F) {
                0x8 -> return null
                0x9, 0xA -> continue
            }
            message.write(data)
            // Decoding waits for the FIN bit, so a multi-byte character split across frames stays
            // whole.
            if (head.toInt() and 0x80 != 0) return message.toString("UTF-8")
        }
    }

    /** Sends text as one final frame; a client must mask it, a server must not. */
    fun writeText(output: OutputStream, text: String, mask: Boolean) {
        val data = text.toByteArray()
        // Lengths below 126 fit in the second byte, up to 65535 take 2 extra bytes, larger ones
        // take 8.
        val lengthBytes = if (data.size < 126) 0 else if (data.size <= 0xFFFF) 2 else 8
        val frame = ByteArrayOutputStream()
        frame.write(0x81)
        frame.write((if (mask) 0x80 else 0) or when (lengthBytes) { 0 -> data.size; 2 -> 126; else -> 127 })
        // Writes the length big-endian; write(Int) keeps only the low 8 bits of each shifted
        // value.
        for (i in lengthBytes - 1 downTo 0) frame.write((data.size.toLong() shr 8 * i).toInt())
        val key = if (mask) Random.nextBytes(4).also { frame.write(it) } else ByteArray(4)
        data.forEachIndexed { i, byte -> frame.write(byte.toInt() xor key[i % 4].toInt()) }
        output.write(frame.toByteArray())
        output.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            if (byte < 0) return null
            // A line ends at LF with a trailing CR dropped; null at end of stream also ends the
            // header sequence.
            if (byte == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
            line.write(byte)
        }
    }

    private fun readBytes(input: InputStream, count: Int): ByteArray? =
        try { ByteArray(count).also { DataInputStream(input).readFully(it) } } catch (_: EOFException) { null }
}
