package app.alveria

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.net.InetAddress

/**
 * The guest userland, shipped as one xz'd tar and unpacked on first run.
 */
object Runtime {

    private fun assetVersion(context: Context): String =
        context.assets.open("runtime.version").bufferedReader().readText().trim()

    private fun stamp(paths: Paths) = File(paths.prefix, ".version")

    fun isInstalled(context: Context): Boolean {
        val installed = stamp(Paths(context))
        // A stamp from a different build counts as not installed, forcing a fresh unpack.
        return installed.exists() && installed.readText().trim() == assetVersion(context)
    }

    /**
     * Unpack when missing or made by another build.
     * Extracting over the top keeps stale files, so a changed runtime replaces the tree.
     */
    fun install(context: Context) {
        if (isInstalled(context)) return
        val paths = Paths(context)
        paths.prefix.deleteRecursively()
        context.assets.open("runtime.tar.xz").use { untarXz(it, paths.files) }
        // The sockets and the frame-rate file live in tmp, so it must exist before the guest
        // starts.
        paths.tmp.mkdirs()
        // The stamp is written last, so an interrupted unpack is detected and redone.
        stamp(paths).writeText(assetVersion(context))
    }

    /**
     * Writes the active network's DNS servers to the guest's resolv.conf,
     * falling back to public resolvers when none are known.
     */
    fun writeResolvConf(context: Context) {
        // Any failure getting the service or link properties falls back to the public resolvers
        // below.
        val servers = runCatching {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            connectivity.activeNetwork
                ?.let(connectivity::getLinkProperties)
                ?.dnsServers.orEmpty()
                .mapNotNull(InetAddress::getHostAddress)
        }.getOrDefault(emptyList())
            // Public resolvers when the network reported none.
            .ifEmpty { listOf("1.1.1.1", "8.8.8.8") }

        File(Paths(context).prefix, "etc/resolv.conf")
            .writeText(servers.joinToString("") { "nameserver $it\n" })
    }
}
