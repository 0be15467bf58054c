/*
 * Stand-in for the release server that Updates asks (GitHub's release list and its downloads), which
 * can't be reached here. A small server on 127.0.0.1 serves a release list naming one newer version,
 * the APK and its .sha256 (the downloads over plain HTTP at its own address). The app's release-list
 * address stays as it is: redirect() makes that host's HTTPS go through this server as an HTTP proxy
 * (CONNECT), which answers the tunnel in TLS with a certificate made here by keytool for that host,
 * and makes HTTPS trust that certificate.
 */
package app.alveria.host

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class ReleaseServer(private val version: String, private val changes: List<String>, private val apk: ByteArray) {
    /** The checksum the .sha256 file gives: the APK's own, unless a test serves another. */
    var checksum: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val address = "http://127.0.0.1:${server.localPort}"
    private val tls = tlsContext()

    init {
        thread(isDaemon = true, name = "release-server") {
            while (true) runCatching { server.accept().use(::serve) }
        }
    }

    /** Sends the release list's host through this server and trusts its certificate for it. */
    fun redirect() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val system = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == HOST) listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(server.inetAddress, server.localPort)))
                else system.select(uri)

            override fun connectFailed(uri: URI, address: SocketAddress, e: java.io.IOException) =
                system.connectFailed(uri, address, e)
        })
    }

    private fun serve(socket: Socket) {
        val request = head(socket.getInputStream())
        if (!request.startsWith("CONNECT ")) return respond(socket.getOutputStream(), request)
        // The tunnel: the proxy's answer, then TLS as the release list's host on the same connection.
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        (tls.socketFactory.createSocket(socket, HOST, 443, false) as SSLSocket).use {
            it.useClientMode = false
            respond(it.outputStream, head(it.inputStream))
        }
    }

    private fun respond(output: OutputStream, request: String) {
        val path = request.split(' ').getOrElse(1) { "" }.substringBefore('?')
        val body = when {
            path.endsWith("/releases") -> releases().toByteArray()
            path == "/app.apk" -> apk
            path == "/app.apk.sha256" -> "$checksum  app.apk\n".toByteArray()
            else -> null
        }
        output.write(("HTTP/1.1 ${if (body != null) "200 OK" else "404 Not Found"}\r\n" +
            "Content-Length: ${body?.size ?: 0}\r\nConnection: close\r\n\r\n").toByteArray())
        body?.let(output::write)
        output.flush()
    }

    /** GitHub's release list: one stable release with the notes' "**Since" list and its two assets. */
    private fun releases(): String {
        val notes = "**Since the last release:**\n" + changes.joinToString("") { "- $it\n" }
        fun asset(name: String) = """{"name": "$name", "browser_download_url": "$address/$name"}"""
        return """[{"tag_name": "v$version", "draft": false, "prerelease": false, "body": ${org.json.JSONObject.quote(notes)},
            "assets": [${asset("app.apk")}, ${asset("app.apk.sha256")}]}]"""
    }

    /** The request line, reading the head byte by byte so that nothing after it is taken. */
    private fun head(input: InputStream): String {
        val text = StringBuilder()
        while (!text.endsWith("\r\n\r\n")) text.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return text.toString().substringBefore("\r\n")
    }

    private companion object {
        const val HOST = "api.github.com"
        const val PASSWORD = "stand-in"

        /** A key and self-signed certificate for the host, made by the JDK's keytool, as server and as trust. */
        fun tlsContext(): SSLContext {
            val store = File(Files.createTempDirectory("release-server").toFile(), "tls.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=$HOST",
                "-ext", "SAN=dns:$HOST", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path,
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor()
            check(made == 0) { "keytool failed" }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", keys.getCertificate("server")) }
            // The sandbox's own TLS provider, on both ends.
            return SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
            }
        }
    }
}
