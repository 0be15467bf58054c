package app.alveria

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.json.JSONObject

/**
 * The GPU drivers the user can pick: the two bundled ones (Zink/Turnip, and slow
 * Freedreno), the experimental CPU one, and any imported Vulkan driver.
 * Imported ones live in files/drivers/<id>/.
 */
object Drivers {

    const val ZINK = "zink"
    const val FREEDRENO = "freedreno"
    const val CPU = "cpu"

    /** One selectable driver. */
    class Driver(val id: String, val name: String, val detail: String)

    private fun dir(paths: Paths) = File(paths.files, "drivers")

    fun all(context: Context): List<Driver> {
        val paths = Paths(context)
        // The bundled Mesa version, read from the version-numbered Gallium file.
        val mesa = paths.lib.list()?.firstOrNull { it.startsWith("libgallium-") }
            ?.removePrefix("libgallium-")?.removeSuffix(".so")?.let { "Mesa $it" } ?: "Mesa"
        val bundled = listOf(
            Driver(ZINK, "Zink + Turnip", "Bundled · $mesa"),
            Driver(FREEDRENO, "Freedreno", "Bundled · OpenGL, slower"),
            Driver(CPU, "CPU", "Experimental · slow, uses a lot of battery")
        )
        /**
         * Only folders with a driver.json are listed, so the .importing staging folder never
         * shows. Newest comes first, and unreadable entries are skipped.
         */
        val imported = dir(paths).listFiles { File(it, "driver.json").exists() }
            ?.sortedByDescending(File::lastModified)
            ?.mapNotNull {
                runCatching {
                    val o = JSONObject(File(it, "driver.json").readText())
                    Driver(it.name, o.getString("name"), o.getString("detail"))
                }.getOrNull()
            } ?: emptyList()
        return bundled + imported
    }

    /** The selected driver's id; falls back to the bundled one if it's gone. */
    fun chosen(context: Context): String =
        Settings.driver(context).takeIf { id -> all(context).any { it.id == id } } ?: ZINK

    fun imported(context: Context): Boolean {
        val id = chosen(context)
        return id != ZINK && id != FREEDRENO && id != CPU
    }
    fun cpu(context: Context): Boolean = chosen(context) == CPU
    fun panvk(context: Context): Boolean = chosen(context).startsWith("panvk-")

    /** The extra environment the chosen driver needs. None for Zink. */
    fun environment(context: Context): Map<String, String> = when (val id = chosen(context)) {
        ZINK -> emptyMap()
        FREEDRENO -> mapOf("MESA_LOADER_DRIVER_OVERRIDE" to "kgsl")
        CPU -> mapOf(
            "LIBGL_ALWAYS_SOFTWARE" to "1",
            "MESA_LOADER_DRIVER_OVERRIDE" to "llvmpipe", "GALLIUM_DRIVER" to "llvmpipe",
            "LP_NATIVE_VECTOR_WIDTH" to "256", "LP_PERF" to "no_mip_linear"
        )
        else -> mapOf(
            "VK_DRIVER_FILES" to File(dir(Paths(context)), "$id/icd.json").path,
            "MESA_VK_WSI_DEBUG" to "sw"
        )
    }

    /** The imported driver's directory, or null for the built-in ones. */
    fun libraries(context: Context): File? =
        if (imported(context)) File(dir(Paths(context)), chosen(context)) else null

    /** The user's Mesa options, if any: space-separated KEY=VALUE. */
    fun options(context: Context): Map<String, String> = Settings.driverOptions(context)
        .split(Regex("\\s+"))
        .mapNotNull { OPTION.matchEntire(it)?.destructured }
        .associate { (key, value) -> key to value }

    /** Deletes an imported driver. The bundled ones can't be removed. */
    fun remove(context: Context, id: String) {
        // Other ids resolve inside the drivers directory and are deleted with everything in them.
        if (id != ZINK && id != FREEDRENO && id != CPU) dir(Paths(context)).resolve(id).deleteRecursively()
    }

    /**
     * Imports a Vulkan driver: a .tar.gz / .tar.xz / .zip / .tar of the .so's,
     * or a bare driver .so itself.
     */
    fun import(context: Context, uri: Uri): Driver {
        val paths = Paths(context)
        // The missing-library check below looks in paths.lib.
        if (!Runtime.isInstalled(context)) Runtime.install(context)
        // Cleared first so files from an earlier failed import aren't taken as part of this
        // driver. It sits beside the final folder, so renameTo stays on one filesystem.
        val staging = dir(paths).resolve(".importing").apply {
            deleteRecursively()
            mkdirs()
        }
        try {
            val name = displayName(context, uri)
            // Tar symlinks: link name to target name, copied once everything is extracted.
            val leftovers = HashMap<String, String>()

            var manifest: JSONObject? = null
            val stream = context.contentResolver.openInputStream(uri)
                ?: throw IOException("Can't open the selected file")
            stream.buffered().use { input ->
                if (isElf(input)) {
                    // A bare driver .so.
                    val filename =
                        name?.substringAfterLast('/')?.takeIf(SHARED::matches)
                            ?: "libvulkan_driver.so"
                    File(staging, filename).outputStream().use { input.copyTo(it) }
                } else archive(input).use { archive ->
                    while (true) {
                        val entry = archive.nextEntry ?: break
                        // Directories are flattened, so two entries with the same base name end up
                        // as one file: the later one.
                        val filename = entry.name.substringAfterLast('/')
                        if (entry.isDirectory) continue
                        if (entry is TarArchiveEntry && entry.isSymbolicLink) {
                            leftovers[filename] = entry.linkName.substringAfterLast('/')
                            continue
                        }
                        // The ICD manifest only helps find the driver: a new one is written below.
                        if (filename.endsWith(".json")) {
                            // A .json that doesn't parse or has no "ICD" object is ignored; the
                            // last valid one wins.
                            runCatching { JSONObject(archive.readBytes().decodeToString()).getJSONObject("ICD") }
                                .getOrNull()?.let { manifest = it }
                        } else if (SHARED.matches(filename))
                            File(staging, filename).outputStream().use { archive.copyTo(it) }
                    }
                }
            }
            // Links are resolved only after extraction because the target may come later in the
            // archive. There is a pass for each link, so a link to another link is copied once that
            // one is. Links to files that never arrived are dropped.
            repeat(leftovers.size) {
                for ((link, target) in leftovers) {
                    File(staging, target).takeIf(File::exists)?.copyTo(File(staging, link), true)
                }
            }

            val libs = staging.listFiles().orEmpty().filter { SHARED.matches(it.name) }
            val manifestLibrary = manifest?.optString("library_path")?.substringAfterLast('/')
            // Prefers the file the manifest names. Otherwise exactly one libvulkan_ library must
            // be present; zero or several fail.
            val library = manifestLibrary
                ?.let { wanted -> libs.find { it.name == wanted } }
                ?: libs.filter { it.name.startsWith("libvulkan_") }.singleOrNull()
                ?: throw IOException("No Vulkan driver in that file (no libvulkan_….so)")

            val needed = neededLibraries(library)
            // Android builds link Bionic's libc.so rather than glibc's libc.so.6.
            if ("libc.so.6" !in needed) throw IOException("That driver is built for Android, not Linux: it can't load here")
            // Every library it needs must come with it or be in the runtime's lib directory.
            val missing = needed.filterNot { File(paths.lib, it).exists() || libs.any { f -> f.name == it } }
            if (missing.isNotEmpty())
                throw IOException("That driver needs ${missing.joinToString()}, which Pocket Foundry doesn't have")

            // For example, libvulkan_freedreno.so gives "Turnip". A family not in KINDS, or no
            // match at all, gives "Vulkan".
            val family = KIND.find(manifestLibrary ?: library.name)?.groupValues?.get(1)?.let { KINDS[it] } ?: "Vulkan"
            val version = mesaVersion(library) ?: "unknown"
            // The id doubles as the folder name of something we delete recursively.
            val id = "${family.lowercase()}-${
                version.lowercase().replace("[^a-z0-9.]+".toRegex(), "-")
            }-${sha256(library).take(8)}"

            val target = dir(paths).resolve(id)
            target.deleteRecursively()
            target.mkdirs()
            // Fail hard if a library won't move: continuing would leave an ICD
            // pointing at a driver that was never moved.
            for (lib in libs) if (!lib.renameTo(File(target, lib.name))) {
                throw IOException("Couldn't keep the driver")
            }
            File(target, "icd.json").writeText(
                JSONObject().put("file_format_version", "1.0.1").put(
                    "ICD",
                    JSONObject()
                        .put("library_path", File(target, library.name).path)
                        .put("library_arch", "64")
                        .put("api_version", manifest?.optString("api_version")?.ifEmpty { null }
                            ?: "1.4.0")
                ).toString(2)
            )
            val driver = Driver(id, "$family $version", "Imported · ${name ?: "driver"}")
            File(target, "driver.json").writeText(
                JSONObject().put("name", driver.name).put("detail", driver.detail).toString()
            )
            return driver
        } finally {
            staging.deleteRecursively()
        }
    }

    /** The picked document's display name, or null when its provider gives none. */
    fun displayName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()

    private fun isElf(stream: BufferedInputStream): Boolean {
        // Peeks at the first 4 bytes and rewinds, so the copy or the archive reader still starts
        // at byte 0.
        stream.mark(4)
        val magic = ByteArray(4)
        stream.read(magic)
        stream.reset()
        return magic.contentEquals(byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte()))
    }

    /** Picks the archive reader by magic number. */
    private fun archive(input: BufferedInputStream): ArchiveInputStream<*> {
        // A file shorter than 6 bytes leaves zeros in head, matches nothing and is read as plain
        // tar.
        input.mark(8)
        val head = ByteArray(6).also {
            input.read(it)
        }
        input.reset()
        fun starts(vararg bytes: Int) = bytes.indices.all { head[it] == bytes[it].toByte() }
        return when {
            // gzip
            starts(0x1F, 0x8B) -> TarArchiveInputStream(GzipCompressorInputStream(input))
            // xz, through the native decoder
            starts(0xFD, 0x37, 0x7A, 0x58, 0x5A, 0x00) -> TarArchiveInputStream(NativeXzInputStream(input))
            // zip
            starts(0x50, 0x4B, 0x03, 0x04) -> ZipArchiveInputStream(input)
            // Zstandard: not supported
            starts(0x28, 0xB5, 0x2F, 0xFD) -> throw IOException(
                "Zstandard (.tzst) drivers aren't supported: use a .tar.gz, .tar.xz or .zip"
            )
            else -> TarArchiveInputStream(input) // plain tar
        }
    }

    /** The Mesa version found in the library's bytes, if any. */
    private fun mesaVersion(library: File): String? {
        val pattern = Regex("""Mesa (\d+\.\d+\.\d+[-A-Za-z0-9.]*)""")
        library.inputStream().buffered().use { stream ->
            val buffer = ByteArray(1 shl 20)
            var tail = ""
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) return null
                // ISO-8859-1 maps every byte to exactly one char, so binary data can't break the
                // decoding.
                val text = tail + String(buffer, 0, read, Charsets.ISO_8859_1)
                pattern.find(text)?.let { return it.groupValues[1] }
                // Keeps the last 64 chars so a version string split across two 1 MiB reads still
                // matches.
                tail = text.takeLast(64)
            }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** The DT_NEEDED names from an arm64 ELF's dynamic section. */
    private fun neededLibraries(file: File): List<String> = RandomAccessFile(file, "r").use { f ->
        fun at(offset: Long, size: Int) = ByteBuffer.wrap(ByteArray(size)).order(ByteOrder.LITTLE_ENDIAN)
            .also {
                f.seek(offset)
                f.readFully(it.array())
            }
        val head = at(0, 64)
        // The magic is read little-endian. Byte 4 = 2 means 64-bit and byte 5 = 1 means
        // little-endian, which the ByteBuffer order relies on.
        if (head.getInt(0) != 0x464C457F || head[4] != 2.toByte() || head[5] != 1.toByte()
            || head.getShort(18).toInt() != 183 // EM_AARCH64: the Vulkan driver is 64 bit
        ) throw IOException("That driver isn't an arm64 library")
        val phoff = head.getLong(32)
        val phentsize = head.getShort(54).toLong()
        class Segment(val type: Int, val offset: Long, val vaddr: Long, val size: Long)
        val programs = (0 until head.getShort(56).toInt()).map {
            // ELF64 program headers are 56 bytes: p_type at 0, p_offset at 8, p_vaddr at 16,
            // p_filesz at 32.
            at(phoff + it * phentsize, 56).let { h ->
                Segment(h.getInt(0), h.getLong(8), h.getLong(16), h.getLong(32))
            }
        }
        // Type 2 is PT_DYNAMIC. A library without one needs nothing, so the libc.so.6 check in
        // import rejects it.
        val dynamic = programs.find { it.type == 2 } ?: return emptyList()

        val needed = ArrayList<Long>()  // offsets into the string table
        var strtab = 0L
        val entries = at(dynamic.offset, dynamic.size.toInt())
        // Each 64-bit dynamic entry is 16 bytes, a tag then a value. Tag 0 (DT_NULL) ends the
        // list, 1 is DT_NEEDED and 5 is DT_STRTAB.
        while (entries.remaining() >= 16) {
            val tag = entries.getLong()
            val value = entries.getLong()
            when (tag) {
                0L -> break
                1L -> needed += value
                5L -> strtab = value
            }
        }
        // DT_STRTAB is a virtual address: find the segment that maps it.
        val table = programs.first { it.type == 1 && strtab >= it.vaddr && strtab < it.vaddr + it.size }
        // Converts the string table's address to a file offset. With a segment at offset 0x0,
        // vaddr 0x10000 and DT_STRTAB 0x10400, the table starts at byte 0x400.
        val base = table.offset + (strtab - table.vaddr)
        needed.map { offset ->
            f.seek(base + offset)
            buildString {
                // Reads one NUL-terminated name. read() gives 0 at the terminator and -1 at end of
                // file, and both stop the loop.
                while (true) (f.read().takeIf { it > 0 })?.let { append(it.toChar()) } ?: break
            }
        }
    }

    /**
     * Matches "libx.so" and "libx.so.1.2", but not "libx.so.debug".
     */
    private val SHARED = """[^/]+\.so(\.\d+)*""".toRegex()
    /**
     * The key must start with a letter or underscore; the value may be empty.
     */
    private val OPTION = """([A-Za-z_][A-Za-z0-9_]*)=(\S*)""".toRegex()
    /** The driver file name tells the GPU family apart. */
    private val KIND = """libvulkan_([a-z0-9]+)""".toRegex()
    private val KINDS = mapOf(
        "freedreno" to "Turnip", "panfrost" to "PanVK",
        "radeon" to "RADV", "powervr" to "PowerVR"
    )
}
