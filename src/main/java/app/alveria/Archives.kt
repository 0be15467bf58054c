/*
 * Unpacks an xz tar stream into dest under its canonical root, creating directories, symlinks and
 * files, and rejects any entry that resolves outside that root.
 */
package app.alveria

import android.system.Os
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/** Unpack an xz-compressed tar archive, stripping leading path components. */
fun untarXz(input: InputStream, dest: File, strip: Int = 0) {
    val root = dest.canonicalFile
    val buffer = ByteArray(1 shl 20)
    val stream = NativeXzInputStream(input)
    TarArchiveInputStream(PrefetchInputStream(stream)).use { tar ->
        while (true) {
            val entry = tar.nextEntry ?: break
            // Empty and "." segments are dropped before stripping, so "./pkg/bin/tool" with strip
            // 1 becomes "bin/tool", while "./pkg/" leaves one part and is skipped.
            val parts = entry.name.split('/').filter { it.isNotEmpty() && it != "." }
            if (parts.size <= strip)
                continue
            val target = File(root, parts.drop(strip).joinToString("/"))
            val canonical = target.canonicalPath
            // Adding the separator stops a sibling like "/data/app2" passing as inside
            // "/data/app"; the root itself is allowed.
            if (!canonical.startsWith(root.path + File.separator) &&
                canonical != root.path)
                throw IOException("Archive entry escapes its folder: ${entry.name}")
            when {
                entry.isDirectory -> target.mkdirs()
                entry.isSymbolicLink -> {
                    target.parentFile?.mkdirs()
                    target.delete()
                    Os.symlink(entry.linkName, target.path)
                }
                entry.isFile -> {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { out ->
                        while (true) {
                            // The tar reader returns -1 at the end of the current entry, so the
                            // shared buffer copies only this entry's bytes.
                            val n = tar.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                        }
                    }
                    // Any execute bit for owner, group or other makes the file executable for
                    // everyone.
                    if (entry.mode and 0b001_001_001 != 0)
                        target.setExecutable(true, false)
                }
            }
        }
    }
}
