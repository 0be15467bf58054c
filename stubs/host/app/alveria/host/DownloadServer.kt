/*
 * Stand-in for the installer's download server (a server that can't be had): serves the zips in
 * a folder (by default the stand-in game data the build packs into target/stub-server) on
 * 127.0.0.1, answers `Range: bytes=N-` with 206, and serves the manifest the installer reads
 * (`mandatory`, `totalSize`, `files: [{name, url, size}]`) at any `/manifest-<versionCode>.json`.
 */
package app.alveria.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class DownloadServer(
    private val folder: File = File(Host.target, "stub-server"),
    /** Whether the manifest makes this version's download mandatory. */
    var mandatory: Boolean = true,
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Where the server answers, to put in the `alveria.manifest.base` setting. */
    val base = "http://127.0.0.1:${server.address.port}"

    /** Every request seen: the path, then the Range header when there was one. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/")
        val range = exchange.requestHeaders.getFirst("Range")
        requests += listOfNotNull(name, range).joinToString(" ")
        val zip = File(folder, name)
        when {
            name.matches(Regex("manifest-\\d+\\.json")) -> send(exchange, 200, manifest().toByteArray())
            name.endsWith(".zip") && zip.isFile -> {
                val bytes = zip.readBytes()
                val from = range?.let { Regex("bytes=(\\d+)-").matchEntire(it)?.groupValues?.get(1)?.toInt() }
                if (from == null) return send(exchange, 200, bytes)
                exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                send(exchange, 206, bytes.copyOfRange(from, bytes.size))
            }
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun manifest(): String {
        val zips = folder.listFiles { f -> f.name.endsWith(".zip") }!!.sortedBy { it.name }
        val files = JSONArray(zips.map { JSONObject().put("name", it.name).put("url", "$base/${it.name}").put("size", it.length()) })
        return JSONObject().put("mandatory", mandatory).put("totalSize", zips.sumOf { it.length() }).put("files", files).toString()
    }

    override fun close() = server.stop(0)
}
