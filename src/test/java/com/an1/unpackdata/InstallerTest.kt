/*
 * Robolectric tests that drive MainActivity against a local DownloadServer, from the edition
 * choice through the download and unpacking to the launcher. start puts the server's address in
 * the alveria.manifest.base property before the activity is set up, and the installer reads its
 * manifest from there. until runs the main looper while the installer's threads work. dialog waits
 * for a title among the screen's texts, and launched waits for the launcher's intent. Tests share
 * state in the installer_an1_prefs preferences (factorio_edition), in filesDir/game and
 * filesDir/factorio, and in the server's request log.
 */
package com.an1.unpackdata

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import app.alveria.host.DownloadServer
import app.alveria.host.Host
import app.alveria.host.Screen
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class InstallerTest {
    /**
     * The folder DownloadServer serves by default, so the expected sizes and zip bytes come from
     * the same files the installer downloads.
     */
    private val served = File(Host.target, "stub-server")

    @Test
    fun firstRunAsksTheEditionInstallsAndOpensTheLauncherThenLaterRunsGoStraightOn() {
        val app = Host.prepare()
        DownloadServer().use { server ->
            val first = start(server)
            // Picks the first edition in the list; the next line shows that this stores
            // "space_age".
            dialog("What do you want to play?").listView.performItemClick(null, 0, 0)
            assertEquals("space_age", prefs(app).getString("factorio_edition", null))
            // The download dialog must show the served files' total size in KB with one decimal.
            // For example, 3072 bytes gives 3.0, shown as "3.0 KB". Locale.US keeps the decimal
            // point a dot.
            val size = String.format(Locale.US, "%.1f KB", served.listFiles()!!.sumOf { it.length() } / 1024.0)
            dialog("Data Download Required").let { assertTrue(Screen.texts().any { size in it }); startDownload(it) }
            launched(first)
            assertTrue("100%" in Screen.texts())
            // The manifest for version code 1 comes first, then each zip in the name order the
            // manifest lists them in. No request carries a Range header, since nothing was partly
            // downloaded.
            assertEquals(listOf("manifest-1.json", "game-1.zip", "game-2.zip"), server.requests)
            val game = File(app.filesDir, "game")
            assertTrue(File(game, "bin/arm64/factorio").canExecute())
            assertTrue(File(game, ".an1_data_complete").isFile)
            for (file in listOf("data/base/info.json", "data/core/graphics/gui-new.png"))
                assertArrayEquals(File(Host.target, "stub-game/$file").readBytes(), File(game, file).readBytes())
            // The first edition enables all four mods; the second test shows the other edition
            // enabling only base.
            assertEquals(mapOf("base" to true, "space-age" to true, "quality" to true, "elevated-rails" to true), mods(app))

            // A second start with the same version code shows no new dialog and sends no request:
            // the log stays at three entries.
            val dialogs = ShadowDialog.getShownDialogs().size
            launched(start(server))
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
            assertEquals(3, server.requests.size)
        }
    }

    @Test
    fun aNewVersionCodeRedownloadsKeepingSavesWhenMandatoryElseGoesStraightOn() {
        val app = Host.prepare()
        DownloadServer().use { server ->
            val first = start(server)
            // The second edition, which skips the edition dialog's default and enables only base.
            dialog("What do you want to play?").listView.performItemClick(null, 1, 1)
            startDownload(dialog("Data Download Required"))
            launched(first)
            assertEquals(mapOf("base" to true, "space-age" to false, "quality" to false, "elevated-rails" to false), mods(app))
            // This file is not in the zips, so its removal shows that the update clears the old
            // game data.
            val old = File(app.filesDir, "game/data/old.json").apply { writeText("{}") }
            val save = File(app.filesDir, "factorio/saves/mine.zip").apply { parentFile!!.mkdirs(); writeText("save") }

            // The package manager now reports version code 2. The next start asks for manifest-2,
            // which is mandatory by default, so it shows "Update Required".
            version(app, 2)
            val update = start(server)
            startDownload(dialog("Update Required"))
            launched(update)
            assertFalse(old.exists())
            // Saves under factorio survive, and the game data is unpacked again.
            assertTrue(save.isFile && File(app.filesDir, "game/data/base/info.json").isFile)

            server.mandatory = false
            version(app, 3)
            val requests = server.requests.size
            launched(start(server))
            // A non-mandatory manifest for version 3 is the only new request: no zip is fetched,
            // and the launcher opens straight away.
            assertEquals(listOf("manifest-3.json"), server.requests.drop(requests))
        }
    }

    @Test
    fun anInterruptedDownloadResumesWithARangeRequest() {
        val app = Host.prepare()
        // With the edition already stored, the edition dialog is skipped and the download dialog
        // comes first.
        prefs(app).edit().putString("factorio_edition", "space_age").commit()
        val zip = File(served, "game-2.zip").readBytes()
        // Half of game-2.zip as a partial download. For example, a 1000-byte zip leaves 500 bytes,
        // and the installer must then ask for "bytes=500-". The server answers that with 206 and
        // the rest.
        File(app.cacheDir, "download/game-2.zip.part").apply { parentFile!!.mkdirs(); writeBytes(zip.copyOf(zip.size / 2)) }
        DownloadServer().use { server ->
            val activity = start(server)
            startDownload(dialog("Data Download Required"))
            launched(activity)
            assertTrue("game-2.zip bytes=${zip.size / 2}-" in server.requests)
            assertEquals(File(Host.target, "stub-game/data/base/info.json").readText(), File(app.filesDir, "game/data/base/info.json").readText())
        }
    }

    @Test
    fun aZipEntryThatEscapesIsRefused() {
        val app = Host.prepare()
        prefs(app).edit().putString("factorio_edition", "space_age").commit()
        // A server on this folder lists only evil.zip, whose single entry climbs out of its target
        // with "../".
        val folder = File(app.cacheDir, "evil").apply { mkdirs() }
        ZipOutputStream(File(folder, "evil.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("../escaped.json"))
            it.write("{}".toByteArray())
        }
        DownloadServer(folder).use { server ->
            start(server)
            startDownload(dialog("Data Download Required"))
            // The refused entry surfaces as the same error dialog as a network failure.
            dialog("Connection Error")
            // Unpacked into filesDir/game, "../escaped.json" would land here.
            assertFalse(File(app.filesDir, "escaped.json").exists())
        }
    }

    @Test
    fun serverDownShowsConnectionErrorAndRetryTriesAgain() {
        val app = Host.prepare()
        prefs(app).edit().putString("factorio_edition", "space_age").commit()
        // The server is closed at once, so nothing listens at the address the installer is given.
        start(DownloadServer().apply { close() })
        val error = dialog("Connection Error")
        assertEquals("Exit", error.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        DownloadServer().use { server ->
            System.setProperty("alveria.manifest.base", server.base)
            error.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Retry", text) }.performClick()
            dialog("Data Download Required")
            assertEquals(listOf("manifest-1.json"), server.requests)
        }
    }

    private fun start(server: DownloadServer): Activity {
        // The property must be set before setup, which runs the activity through create, start and
        // resume.
        System.setProperty("alveria.manifest.base", server.base)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun prefs(app: Application) = app.getSharedPreferences("installer_an1_prefs", 0)

    private fun version(app: Application, code: Long) {
        // Changes the version code the installer sees, as if the app had been updated.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = code
    }

    private fun mods(app: Application): Map<String, Boolean> {
        val mods = JSONObject(File(app.filesDir, "factorio/mods/mod-list.json").readText()).getJSONArray("mods")
        // Maps mod-list.json's {"mods": [{name, enabled}]} to name → enabled.
        return (0 until mods.length()).associate { mods.getJSONObject(it).run { getString("name") to getBoolean("enabled") } }
    }

    private fun startDownload(dialog: AlertDialog) = dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /** The dialog titled [title], once the installer's threads have shown it. */
    private fun dialog(title: String): AlertDialog {
        until(title) { title in Screen.texts() }
        // The most recently shown dialog, taken to be the one that carries the title.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun launched(activity: Activity) {
        var next: Intent? = null
        // nextStartedActivity consumes the intent, so it is kept in next as soon as it appears.
        until("the launcher") { next = shadowOf(activity).nextStartedActivity; next != null }
        assertEquals("app.alveria.LauncherActivity", next!!.component!!.className)
    }

    /** Runs the main looper in short steps until [done], at most 15 s. */
    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            // On timeout, the message lists what was on screen. done is checked first, so a ready
            // condition returns without idling.
            assertTrue("no $what on ${Screen.texts()}", System.currentTimeMillis() < deadline)
            // Runs the main looper's due tasks, such as posted dialog updates. The sleep gives the
            // installer's background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
