/*
 * Checks, with real files and processes under Robolectric, four things: how the runtime is
 * unpacked and stamped, how the tar.xz unpacker strips and confines paths, how the xz decoder
 * reports bad input, and how resolv.conf is filled. Archives are built on the fly by tarXz, which
 * packs entries through commons-compress and compresses them with the system `xz` tool, so the
 * real decoder gets real input. Host.prepare gives each test its application, and Paths maps it to
 * the folders the assertions look at.
 */
package app.alveria

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.system.Os
import app.alveria.host.Host
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {

    /** The named files and folders (names ending in /) packed as a tar and compressed by `xz`. */
    private fun tarXz(vararg names: String): ByteArray {
        val tar = File.createTempFile("test", ".tar")
        TarArchiveOutputStream(tar.outputStream()).use { out ->
            for (name in names) {
                // Each file entry holds its own name as content, so a test can tell from a file's
                // text which entry it came from; folder entries get no size and no bytes.
                val bytes = name.toByteArray()
                out.putArchiveEntry(TarArchiveEntry(name).apply { if (!name.endsWith("/")) size = bytes.size.toLong() })
                if (!name.endsWith("/")) out.write(bytes)
                out.closeArchiveEntry()
            }
        }
        // The compressor's whole output is read before waiting on it, so a full output pipe cannot
        // stall the child; a non-zero exit fails the test.
        val xz = ProcessBuilder("xz", "-c", tar.path).start()
        return xz.inputStream.readBytes().also { assertEquals(0, xz.waitFor()) }
    }

    @Test
    fun installUnpacksTheRuntimeAndRedoesItForAnotherStamp() {
        val app = Host.prepare()
        val paths = Paths(app)
        // A fresh application has no runtime, so the first install starts from nothing.
        assertFalse(Runtime.isInstalled(app))
        Runtime.install(app)

        assertTrue(Runtime.isInstalled(app))
        assertTrue(File(paths.prefix, "etc").isDirectory && paths.tmp.isDirectory)
        assertTrue(File(paths.prefix, "bin/alveria-wm").canExecute())
        assertTrue(File(paths.lib, "libgallium-25.0.0.so").isFile)
        // Shared libraries are unpacked readable but not executable, while the ld-linux loader
        // checked next keeps its execute bit.
        assertFalse(File(paths.lib, "libgallium-25.0.0.so").canExecute())
        assertTrue(paths.lib.listFiles()!!.any { it.name.startsWith("ld-linux") && it.canExecute() })
        // The link holds the bare versioned name, a relative target in the same folder.
        assertEquals("libgallium-25.0.0.so", Os.readlink(File(paths.lib, "libgallium.so").path))
        val version = app.assets.open("runtime.version").bufferedReader().readText().trim()
        assertEquals(version, File(paths.prefix, ".version").readText())
        // The unpacked tool runs through the loader and the library symlink.
        val probe = ProcessBuilder(paths.loader.path, "--library-path", paths.lib.path,
            File(paths.prefix, "bin/alveria-probe").path).start()
        // The probe runs through the unpacked loader with lib as its library path, so its output
        // shows that the loader, the libraries and the symlink work together.
        assertTrue(probe.inputStream.bufferedReader().readText().startsWith("alveria-probe: Mesa 25.0.0"))
        assertEquals(0, probe.waitFor())

        // A stamp from another build: not installed, and the tree is replaced, not topped up.
        File(paths.prefix, ".version").writeText("other")
        File(paths.prefix, "stale").writeText("old")
        File(paths.prefix, "bin/alveria-wm").delete()
        assertFalse(Runtime.isInstalled(app))
        Runtime.install(app)
        assertTrue(Runtime.isInstalled(app))
        // The extra file is gone, so a stamp mismatch wipes the prefix before unpacking rather
        // than only adding missing files.
        assertFalse(File(paths.prefix, "stale").exists())
        assertTrue(File(paths.prefix, "bin/alveria-wm").canExecute())
    }

    @Test
    fun untarXzStripsLeadingFoldersAndRefusesEscapes() {
        val dest = File(Host.prepare().filesDir, "out")
        // With strip = 1 the leading "top/" is dropped from each path, so "top/sub/a.txt" lands at
        // dest/sub/a.txt and its text is still its full entry name.
        untarXz(ByteArrayInputStream(tarXz("top/", "top/sub/", "top/sub/a.txt")), dest, strip = 1)
        assertEquals("top/sub/a.txt", File(dest, "sub/a.txt").readText())
        assertFalse(File(dest, "top").exists())

        // An entry whose path climbs out of dest with ".." makes the unpacker throw instead of
        // writing it, and the next check confirms nothing appeared beside dest.
        val escape = assertThrows(IOException::class.java) {
            untarXz(ByteArrayInputStream(tarXz("ok.txt", "../evil.txt")), dest)
        }
        assertEquals("Archive entry escapes its folder: ../evil.txt", escape.message)
        assertFalse(File(dest.parentFile, "evil.txt").exists())
    }

    @Test
    fun damagedAndCutShortXzFail() {
        Host.prepare()
        // Forty entries give the stream enough bytes that halving it or changing its middle byte
        // falls inside the compressed data.
        val good = tarXz(*Array(40) { "file$it.txt" })
        fun decode(bytes: ByteArray) = assertThrows(IOException::class.java) {
            NativeXzInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
        }.message
        // One is added to the middle byte of a copy, so the good archive stays intact for the
        // cut-short case.
        val damaged = good.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        assertEquals("The .xz data is damaged (liblzma error 9)", decode(damaged))
        // Truncation at half length gets its own message, distinct from damaged data.
        assertEquals("The .xz file is cut short", decode(good.copyOf(good.size / 2)))
    }

    @Test
    fun resolvConfTakesTheNetworksDnsServersOrTheFallback() {
        val app = Host.prepare()
        // The etc folder is made here because this test does not install the runtime.
        val resolvConf = File(Paths(app).prefix, "etc/resolv.conf").apply { parentFile!!.mkdirs() }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val link = LinkProperties().apply {
            setDnsServers(listOf(InetAddress.getByName("127.0.0.53"), InetAddress.getByName("127.0.0.54")))
        }
        // The shadow gives the active network link properties with two DNS servers, and
        // writeResolvConf writes one nameserver line per server, in order.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)
        Runtime.writeResolvConf(app)
        assertEquals("nameserver 127.0.0.53\nnameserver 127.0.0.54\n", resolvConf.readText())

        // With no link properties for the active network, the two fixed fallback servers are
        // written instead.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, null)
        Runtime.writeResolvConf(app)
        assertEquals("nameserver 1.1.1.1\nnameserver 8.8.8.8\n", resolvConf.readText())
    }
}
