/*
 * Runs a small WebSocket server. One thread accepts sockets, and each accepted socket gets its own
 * thread that does the handshake, adds the client to the shared list and passes incoming text
 * frames to the Listener until the stream ends. Outgoing frames for broadcast and send go through
 * a single writer thread that walks the same list. stop clears running and closes every socket,
 * which ends both the accept loop and the read loops.
 */
package com.talredor.player.connection

import com.talredor.shared.protocol.SimpleWebSocket
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class PlayerWebSocketServer {
    private data class Client(
        val id: String,
        val socket: Socket,
    )

    interface Listener {
        fun onClientConnected(clientId: String)
        fun onMessage(clientId: String, message: String)
        fun onClientDisconnected(clientId: String)
        fun onError(message: String)
    }

    private var listener: Listener? = null

    /**
     * Reader threads add and remove entries while the writer iterates the list; a copy-on-write
     * list lets each pass walk a stable snapshot instead of throwing.
     */
    private val clients = CopyOnWriteArrayList<Client>()
    private val clientCount = AtomicInteger()
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var running = false

    /** One thread writes every frame in turn, so each client gets them in order; it ends when idle. */
    private val writer = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun start(port: Int = DEFAULT_PORT) {
        // Calling start again while running is a no-op, so only one accept thread exists at a
        // time.
        if (running) return
        running = true
        thread(name = "karaoke-ws-server") {
            try {
                val server = ServerSocket(port)
                serverSocket = server
                while (running) handleClient(server.accept())
                server.close()
            } catch (error: Exception) {
                // stop closes the server socket, which makes accept throw; running is already
                // false by then, so that expected exception is not reported.
                if (running) listener?.onError(error.message ?: "Không thể chạy WebSocket Server")
            }
        }
    }

    fun stop() {
        running = false
        clients.forEach { runCatching { it.socket.close() } }
        clients.clear()
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    fun broadcast(message: String) {
        writer.execute {
            println("KARAOKE_DEBUG: Broadcasting message of size ${message.length} to ${clients.size} clients.")
            clients.forEach { client ->
                runCatching {
                    SimpleWebSocket.writeText(client.socket.getOutputStream(), message, false)
                    println("KARAOKE_DEBUG: Successfully wrote message to client ${client.id}")
                }.onFailure {
                    println("KARAOKE_DEBUG: Failed to write message to client ${client.id}: ${it.message}")
                    // A client whose write fails is dropped and reported as disconnected, so later
                    // broadcasts skip it.
                    clients.remove(client)
                    listener?.onClientDisconnected(client.id)
                }
            }
        }
    }

    fun send(clientId: String, message: String) {
        writer.execute {
            clients.firstOrNull { it.id == clientId }?.let { client ->
                runCatching {
                    // A failed targeted send is ignored, and the client stays in the list.
                    SimpleWebSocket.writeText(client.socket.getOutputStream(), message, false)
                }
            }
        }
    }

    private fun handleClient(socket: Socket) {
        thread(name = "karaoke-ws-client") {
            // The clock plus a counter, so clients accepted in the same millisecond differ.
            val clientId = "remote_socket_${System.currentTimeMillis()}_${clientCount.incrementAndGet()}"
            try {
                if (!SimpleWebSocket.acceptHandshake(socket)) {
                    socket.close()
                    return@thread
                }
                val client = Client(clientId, socket)
                clients.add(client)
                listener?.onClientConnected(clientId)
                while (running && !socket.isClosed) {
                    // A null result from readText ends the loop, the same as a closed stream.
                    val message = SimpleWebSocket.readText(socket.getInputStream()) ?: break
                    listener?.onMessage(clientId, message)
                }
                clients.remove(client)
                listener?.onClientDisconnected(clientId)
            } catch (_: Exception) {
                // The client is matched by id because the exception may come before a Client was
                // built or added, for example during the handshake.
                clients.removeAll { it.id == clientId }
                listener?.onClientDisconnected(clientId)
            } finally {
                runCatching { socket.close() }
            }
        }
    }

    companion object {
        const val DEFAULT_PORT = 8080
    }
}
