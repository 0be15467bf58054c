/*
 * Finds, downloads and installs a newer release of the app from GitHub's releases API. check reads
 * the release list and keeps stable tags newer than the installed versionName. It records the
 * newest one, if it has an .apk asset and a matching .sha256 asset, in available and then sets
 * checked. download fetches the checksum and the APK into the cache, hashing the bytes as they
 * stream in. install writes the file into a PackageInstaller session and reports the outcome
 * through a broadcast receiver, while all network reads go through open, which throws IOException
 * on any non-2xx answer.
 */
package app.alveria

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.max
import org.json.JSONArray

/** The latest build on GitHub, and what to do about it. */
object Updates {
    /**
     * version is the tag without its leading v, and apk and checksum are asset download URLs.
     * changes pairs each pending version, newest first, with the bullets parsed from its notes.
     */
    class Release(
        val version: String,
        val apk: String,
        val checksum: String,
        val changes: List<Pair<String, List<String>>>,
    )

    /**
     * Only this one page of up to 50 releases is requested, so check looks only among these.
     */
    private const val RELEASES =
        "https://api.github.com/repos/example-dev/pocket-foundry/releases?per_page=50"

    @Volatile
    var available: Release? = null
        private set

    /** Whether the check has come back, whatever it found. */
    @Volatile
    var checked = false
        private set

    /** Updates are only offered to builds that aren't debuggable. */
    fun enabled(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0

    /** Ask GitHub for the newest stable release above the installed one. */
    fun check(context: Context): Release? {
        val installed = installedVersion(context)
        val releases = JSONArray(get(RELEASES).decodeToString())
        // Every stable release newer than the installed one, newest first.
        val pending = (0 until releases.length())
            .map { releases.getJSONObject(it) }
            .filter { !it.optBoolean("draft") && !it.optBoolean("prerelease") }
            .map { it.getString("tag_name").removePrefix("v") to it }
            .filter { (version, _) -> newer(version, installed) }
            .sortedWith(Comparator { a, b ->
                when {
                    // Inverting newer sorts newest first: for 1.10 and 1.9, newer(1.10, 1.9) is
                    // true, so 1.10 comes first, while 2.0 and 2.0.0 compare as equal.
                    newer(a.first, b.first) -> -1
                    newer(b.first, a.first) -> 1
                    else -> 0
                }
            })
        val latest = pending.firstOrNull()
        // With no newer stable release, any earlier result is cleared so nothing stays on offer.
        if (latest == null) {
            available = null
            checked = true
            return null
        }
        val (version, json) = latest
        val assetArray = json.getJSONArray("assets")
        val assets = (0 until assetArray.length()).map { assetArray.getJSONObject(it) }
        fun asset(name: String) = assets.firstOrNull { it.getString("name") == name }
        // The first asset ending in .apk is taken, and its checksum must be named exactly that
        // file name plus .sha256, e.g. app.apk and app.apk.sha256.
        val apkAsset = assets.firstOrNull { it.getString("name").endsWith(".apk") }
        val checksumAsset = apkAsset?.let { asset(it.getString("name") + ".sha256") }
        // If the newest release lacks either asset, nothing is offered, even when an older pending
        // release has both. changes spans every pending release, so notes since the installed
        // version accumulate.
        val release = if (apkAsset == null || checksumAsset == null) null else {
            Release(
                version = version,
                apk = apkAsset.getString("browser_download_url"),
                checksum = checksumAsset.getString("browser_download_url"),
                changes = pending.map { (name, notes) -> name to changes(notes.optString("body")) },
            )
        }
        available = release
        checked = true
        return release
    }

    /** The bullet points under the "**Since" line of a release's notes, as plain text. */
    private fun changes(notes: String): List<String> =
        notes.lines()
            .dropWhile { !it.startsWith("**Since") }
            .drop(1)
            .takeWhile { it.isNotBlank() }
            .filter { it.startsWith("- ") }
            .map { line ->
                Regex("\\[([^\\]]+)]\\([^)]*\\)").replace(line.removePrefix("- "), "$1")
                    .replace("**", "")
                    .replace("`", "")
                    .let { Regex("\\s*\\(#\\d+(, #\\d+)*\\)").replace(it, "") }
                    .trim()
            }

    /** The new APK, downloaded and checked against the release's checksum, or throws. */
    fun download(context: Context, release: Release, onProgress: (Float) -> Unit): File {
        // Only the first word is kept, so a file holding a hash followed by a file name still
        // works, and it is lowercased to match the hex built below.
        val expected = get(release.checksum).decodeToString().trim()
            .substringBefore(' ').lowercase()
        val directory = File(context.cacheDir, "update")
        val file = File(directory, "pocket-foundry-${release.version}.apk")
        // Reuse an earlier download if it still matches the checksum.
        if (file.exists() && sha256(file) == expected) return file
        // Clearing the whole directory removes downloads of other versions and any partial or
        // mismatched file.
        directory.deleteRecursively()
        directory.mkdirs()

        // The hash is updated while streaming, so the file is not read a second time to verify it.
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = open(release.apk)
        try {
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read = 0L
                    while (true) {
                        val c = input.read(buffer)
                        if (c < 0) break
                        output.write(buffer, 0, c)
                        digest.update(buffer, 0, c)
                        read += c
                        // contentLengthLong is -1 without a Content-Length, so progress is then
                        // never reported; 32 MiB read of 64 MiB reports 0.5.
                        if (total > 0) onProgress(read.toFloat() / total)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        // Each byte becomes two lowercase hex digits, and a negative byte still formats as two,
        // e.g. -1 gives ff.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != expected) {
            // Deleting the bad file keeps the reuse check at the start of a later call from
            // matching it.
            file.delete()
            throw IOException("The download doesn't match the release's checksum")
        }
        return file
    }

    /** Hands the APK to the package installer; Android asks the user to confirm. */
    fun install(context: Context, file: File, onFailure: (String) -> Unit) {
        // The receiver and the confirmation activity use the application context rather than the
        // caller's.
        val app = context.applicationContext
        val installer = app.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply {
                    // Binds the session to this package, so the written APK must be for the same
                    // app.
                    setAppPackageName(app.packageName)
                    setSize(file.length())
                }
        )
        val session = installer.openSession(sessionId)
        session.use {
            session.openWrite("pocket-foundry.apk", 0, file.length()).use { stream ->
                file.inputStream().use { it.copyTo(stream) }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(stream)
            }
            val action = "app.alveria.UPDATE_INSTALLED"
            // Registered before commit so that the first status broadcast cannot arrive before
            // anything listens.
            ContextCompat.registerReceiver(
                app,
                object : BroadcastReceiver() {
                    override fun onReceive(receiver: Context, intent: Intent) {
                        // A missing status extra counts as STATUS_FAILURE and falls to the else
                        // branch.
                        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_FAILURE)) {
                            // Android needs the user to confirm the install.
                            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                                    ?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            // The pending-user-action case keeps the receiver registered, because
                            // the final status arrives in a later broadcast. Success, cancellation
                            // and every other status unregister it.
                            PackageInstaller.STATUS_SUCCESS -> app.unregisterReceiver(this)
                            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                                app.unregisterReceiver(this)
                                onFailure("Update cancelled.")
                            }
                            else -> {
                                app.unregisterReceiver(this)
                                onFailure(
                                    "Android didn't install the update: " +
                                        (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                                            ?: "no reason given")
                                )
                            }
                        }
                    }
                },
                IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // The session id serves as the request code. FLAG_MUTABLE lets the installer add the
            // status extras read above, and setPackage keeps the broadcast within this app.
            session.commit(
                PendingIntent.getBroadcast(
                    app,
                    sessionId,
                    Intent(action).setPackage(app.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ).intentSender
            )
        }
    }

    /**
     * Produces the same lowercase hex form as download, so a cached file can be compared with the
     * expected checksum directly.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A missing versionName counts as 0, so any release with a positive part is newer.
     */
    private fun installedVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

    /** Compares dotted versions part by part; missing or non-numeric parts count as 0. */
    private fun newer(candidate: String, installed: String): Boolean {
        // For example, 1.2.10 against 1.2.9 gives [1,2,10] and [1,2,9], so the result is true at
        // the third part, while 1.2-beta parses as [1,0].
        fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
        val a = parts(candidate)
        val b = parts(installed)
        for (i in 0 until max(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        // When all parts are equal after zero padding, the result is not newer, so the installed
        // version itself is never offered.
        return false
    }

    private fun open(url: String) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds.
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "AlveRia")
            // Only the release list asks for GitHub's JSON media type, while asset downloads send
            // no Accept header.
            if (url == RELEASES) setRequestProperty("Accept", "application/vnd.github+json")
            // Reading responseCode sends the request, so a non-2xx answer disconnects and throws
            // before any body is read.
            if (responseCode !in 200..299) { disconnect(); throw IOException("GitHub answered $responseCode") }
        }

    /**
     * Reads the whole body into memory, which is used for the release list and checksum file,
     * whereas download streams the APK from open.
     */
    private fun get(url: String): ByteArray {
        val connection = open(url)
        try {
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
