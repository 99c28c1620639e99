package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * Stand-in for the firmware catalog and download servers (they can't be reached from here): a
 * small HTTP server on 127.0.0.1, on a free port, that serves the files of [folder] at their paths
 * (catalog files hold a firmware file name, images are Intel HEX text) and answers 404 for others.
 * [setAsFirmwareHost] points the app's firmware host setting at it.
 */
class FirmwareServer(val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else "not found".toByteArray()
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** Writes [text] to the file at [path] under the served folder. */
    fun put(path: String, text: String) = File(folder, path).apply { parentFile.mkdirs() }.writeText(text)

    fun setAsFirmwareHost(): FirmwareServer {
        System.setProperty("vex123_ble.catalogHost", url)
        System.setProperty("vex123_ble.downloadHost", url)
        return this
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("vex123_ble.catalogHost")
        System.clearProperty("vex123_ble.downloadHost")
    }

    companion object {
        /** An Intel HEX text of [data] at address 0, 16 bytes a record, with its end record. */
        fun hex(data: ByteArray): String = buildString {
            for (at in data.indices step 16) {
                val chunk = data.copyOfRange(at, minOf(at + 16, data.size))
                val record = byteArrayOf(chunk.size.toByte(), (at shr 8).toByte(), at.toByte(), 0) + chunk
                val sum = (-record.sumOf { it.toInt() and 0xFF }) and 0xFF
                append(':').append((record + sum.toByte()).joinToString("") { "%02X".format(it) }).append('\n')
            }
            append(":00000001FF\n")
        }
    }
}
