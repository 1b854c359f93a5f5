/*
 * Opens a TCP connection to a camera and hands whatever text it sends to a listener on the main
 * dispatcher. connectTo switches to the IO dispatcher, sets the running flag and calls connect,
 * which keeps the caller suspended until the read loop ends. Each chunk read is decoded as UTF-8
 * and passed to MessageListener.onMessage. A failure closes the stream and is reported through the
 * same callback, prefixed with "processException:". stop clears the flag and the listener, then
 * closes the stream.
 */
package app.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

class CameraEventMessage(private val ip: String, private val port: Int, private var eventMessage: MessageListener?)  {
    @Volatile
    private var isRunning = true
    private var mSocket: Socket? = null
    private var mInputStream: InputStream? = null

    private suspend fun connect() {
        try {
            val socket = Socket()
            println("CameraEventMessage:connect")
            // The connect timeout is 5000 ms. An unreachable camera throws here, and the catch
            // block turns that into a processException message.
            socket.connect(InetSocketAddress(ip, port), 5000)
            val inputStream = socket.getInputStream()
            mInputStream = inputStream
            // Each read fills at most 500 bytes, so a longer burst from the camera reaches the
            // listener as several messages.
            val bs = ByteArray(500)
            println("CameraEventMessage:read")
            while (isRunning) {
                // Blocks until data arrives. Closing the stream in clean() makes it throw, which
                // ends the loop through the catch; -1 means the camera closed the socket.
                val revSize: Int = inputStream.read(bs)
                println("CameraEventMessage:read  revSize=$revSize")
                if (revSize == -1) break
                processBytes(bs, revSize)
            }
            mSocket = socket
        } catch (e: Exception) {
            e.printStackTrace()
            clean()
            handleException(e.message)
        }
    }

    fun clean() {
        println("CameraEventMessage:clean")
        try {
            mInputStream?.close()
            mSocket?.close()
            mInputStream = null
            mSocket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun connectTo() {
        withContext(Dispatchers.IO) {
            isRunning = true
            connect()
        }
    }

    fun stop() {
        isRunning = false
        // The listener is dropped before clean() closes the stream. The exception that the blocked
        // read then throws finds no listener, so stop emits no processException message.
        eventMessage = null
        clean()
    }

    private suspend fun processBytes(bs: ByteArray, revSize: Int) {
        // Only the first revSize bytes are decoded; the rest of the buffer still holds data from
        // earlier reads.
        val message = String(bs, 0, revSize, Charsets.UTF_8)
        println("CameraEventMessage:process=$message")
        withContext(Dispatchers.Main) {
            eventMessage?.onMessage(message)
        }
    }

    private suspend fun handleException(message: String?) {
        val exception = "processException:$message"
        withContext(Dispatchers.Main) {
            eventMessage?.onMessage(exception)
        }
    }

    interface MessageListener {
        fun onMessage(message: String?)
    }
}
