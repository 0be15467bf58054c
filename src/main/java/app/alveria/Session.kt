/*
 * Runs a game session as child processes: an X server, a window manager and the game, each started
 * through the bundled glibc loader with its output sent to a file under logs. start prepares files
 * and the audio and input bridges, waits for the X socket, writes the game's INI config, launches
 * the game and finds its pid in /proc. That pid is what pause, resume and quit signal. A daemon
 * thread waits for the game to exit and then tears down the window manager and X server and resets
 * the shared fields. Every state change runs the listeners on the main looper, and the public
 * entry points lock on this object.
 */
package app.alveria

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.system.OsConstants
import android.util.Log
import app.alveria.controller.Gamepads
import app.alveria.controller.Keyboards
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.abs

object Session {
	enum class State { STOPPED, RUNNING, PAUSED, QUITTING }

	/**
	 * Written only through setState. It is volatile so that any thread, including UI code woken by
	 * the listeners, reads the latest value.
	 */
	@Volatile var state = State.STOPPED
		private set

	/**
	 * Exit status of the last game run that ended non-zero without quit being called; it is
	 * cleared on each new launch.
	 */
	@Volatile var lastFailure: Int? = null
		private set

	/**
	 * Set by the log watcher when it kills the game for having no window; it is reset on each
	 * launch.
	 */
	@Volatile var noWindow = false
		private set

	/**
	 * True only when a keyboard is connected and no gamepad is. It is fixed at launch and picks
	 * the input-method written to the config.
	 */
	@Volatile var keyboard = false
		private set

	/**
	 * Copy-on-write, so a listener can add or remove listeners while the main thread is iterating
	 * over them.
	 */
	private val listeners = CopyOnWriteArrayList<() -> Unit>()
	private val main = Handler(Looper.getMainLooper())

	fun addListener(listener: () -> Unit) = listeners.add(listener)

	fun removeListener(listener: () -> Unit) = listeners.remove(listener)

	private var xServer: Process? = null
	private var wm: Process? = null
	private var game: Process? = null
	/**
	 * Zero whenever no game is tracked; it is set from the /proc search in childPid.
	 */
	private var gamePid = 0

	/**
	 * Each piece starts only if it isn't already alive, so calling this while a game runs just
	 * revives a dead X server or window manager.
	 */
	fun start(context: Context, gameArgs: List<String> = emptyList()) = synchronized(this) {
		val paths = Paths(context)
		paths.logs.mkdirs()
		paths.home.mkdirs()
		Runtime.writeResolvConf(context)
		Settings.writeFrameRate(context)

		AudioBridge.start(paths)
		InputBridge.start(context, paths)

		if (game?.isAlive != true) ScreenLog.begin(context)

		// Blocks until the X socket appears or throws, so the window manager and the game always
		// find a display.
		startX(context, paths)

		if (wm?.isAlive != true)
			wm = glibc(paths, listOf(File(paths.prefix, "bin/alveria-wm").path), "wm.log")

		if (game?.isAlive != true) {
			// Leftover .tmp.zip saves are deleted before launch; listFiles returns null when the
			// folder is missing, and then nothing is deleted.
			File(paths.gameData, "saves").listFiles { file -> file.name.endsWith(".tmp.zip") }?.forEach(File::delete)

			keyboard = Keyboards.connected(context) && !Gamepads.connected(context)

			// Effects are only touched when light graphics is on, or was on last time and must be undone
			val lightGraphics = Settings.lightGraphics(context)
			// If light graphics is on, effects is false and the effect keys are turned off. If it
			// is off but was applied last time, effects is true and they are restored. If neither,
			// effects is null and the user's values are left alone.
			val effects =
				if (lightGraphics || Settings.lightApplied(context))
					!lightGraphics
				else null
			writeConfig(paths, Settings.spriteQuality(context), keyboard, Drivers.panvk(context), effects)

			Settings.setLightApplied(context, lightGraphics)

			// In debuggable builds, test.program in debug.env swaps the game for a program under
			// bin, accepted only if the name is lowercase letters, digits and hyphens.
			val program = debugEnvironment(context, "test")["program"]?.takeIf { Regex("[a-z0-9-]+").matches(it) }
			val args =
				if (program != null) listOf(File(paths.prefix, "bin/$program").path)
				else listOf(paths.gameBinary.path, "--config", paths.config.path) + gameArgs
			// Later maps win on duplicate keys, so debug.env game entries override the driver,
			// scale and HUD values.
			val process = glibc(paths, args, "game.log",
					Drivers.environment(context) + uiScale(context) + fpsCounter(context) +
					Drivers.options(context) + debugEnvironment(context, "game"),
					Drivers.libraries(context))
			game = process
			// If no child with this path is found, an IOException leaves start before the state
			// becomes RUNNING.
			gamePid = childPid(args.first())
			ScreenLog.add("game started")

			lastFailure = null
			noWindow = false

			setState(State.RUNNING)

			// onGameExit takes the object lock, so it waits for any start, pause or quit still in
			// progress.
			thread(isDaemon = true, name = "alveria-game-exit") {
				onGameExit(process, process.waitFor())
			}

			watchForNoWindow(process, gamePid, File(paths.logs, "game.log"))
			context.startForegroundService(Intent(context, GameService::class.java))
		}
	}

	@Synchronized
	fun pause() {
		// Only a running game can be paused; SIGSTOP freezes it until resume sends SIGCONT.
		if (state != State.RUNNING) return
		Os.kill(gamePid, OsConstants.SIGSTOP)
		setState(State.PAUSED)
	}

	@Synchronized
	fun resume() {
		if (state != State.PAUSED) return
		Os.kill(gamePid, OsConstants.SIGCONT)
		setState(State.RUNNING)
	}

	@Synchronized
	fun quit() {
		val process = game ?: return
		if (state == State.QUITTING || !process.isAlive) return
		val pid = gamePid
		// A stopped process can't handle SIGTERM, so wake it first
		Os.kill(pid, OsConstants.SIGCONT)
		Os.kill(pid, OsConstants.SIGTERM)
		setState(State.QUITTING)
		// Force-kills after 10 s. The process and pid are captured, so a game started later is
		// never hit.
		main.postDelayed({ if (process.isAlive) Os.kill(pid, OsConstants.SIGKILL) }, 10_000)
	}

	@Synchronized
	private fun onGameExit(process: Process, status: Int) {
		// Exits of a process that is no longer the current game are ignored.
		if (process != game) return
		ScreenLog.add("game exited ($status)")
		val quitting = state == State.QUITTING
		wm?.destroy()
		xServer?.destroy()
		game = null
		wm = null
		xServer = null
		gamePid = 0
		lastFailure = if (!quitting && status != 0) status else null
		setState(State.STOPPED)
	}

	// Kills the game if its log reports that no window could be created
	private fun watchForNoWindow(process: Process, pid: Int, log: File) = thread(isDaemon = true, name = "alveria-game-window") {
		val deadline = System.currentTimeMillis() + 60_000
		while (process.isAlive && System.currentTimeMillis() < deadline) {
			val text = runCatching { log.readText() }.getOrDefault("")
			if (WINDOW_OPENED in text) return@thread
			if (NO_WINDOW.any(text::contains)) {
				noWindow = true
				Os.kill(pid, OsConstants.SIGKILL)
				return@thread
			}
			Thread.sleep(250)
		}
	}

	private fun setState(state: State) {
		this.state = state
		// The state is stored first; listeners run later on the main thread and read whatever the
		// state is by then.
		main.post { listeners.forEach { it() } }
	}

	// Finds the pid of our child process whose command line contains the needle
	private fun childPid(needle: String): Int {
		val parent = android.os.Process.myPid().toString()
		File("/proc").listFiles { file -> file.name.all(Char::isDigit) }?.forEach { dir ->
			val ppid = runCatching { File(dir, "stat").readText().substringAfterLast(") ").split(' ')[1] }.getOrNull()
			if (ppid != parent) return@forEach
			val cmdline = runCatching { File(dir, "cmdline").readText() }.getOrDefault("")
			if (needle in cmdline) return dir.name.toInt()
		}
		throw IOException("Can't find the game's process")
	}

	private fun startX(context: Context, paths: Paths) {
		if (xServer?.isAlive == true) return
		// Stale socket and lock files are removed so that the wait below only ends once the new
		// server creates the socket.
		paths.xSocket.delete()
		File(paths.tmp, ".X0-lock").delete()

		// app_process runs a class from this app's APK, which CLASSPATH points to, as a separate
		// process.
		val command = listOf("/system/bin/app_process", "-Xnoimage-dex2oat", "/", "com.termux.x11.CmdEntryPoint", ":0", "-legacy-drawing")
		val builder = ProcessBuilder(command)
		builder.environment().apply {
			remove("LD_PRELOAD")
			put("CLASSPATH", context.applicationInfo.sourceDir)
			put("TMPDIR", paths.tmp.path)
			put("XKB_CONFIG_ROOT", File(paths.prefix, "share/X11/xkb").path)
			put("XLORIE_LIB", paths.xlorie.path)
			putAll(debugEnvironment(context, "x11"))
		}
		xServer = builder.redirectErrorStream(true).redirectOutput(File(paths.logs, "x11.log")).start()

		// Polls every 50 ms, failing early if the server dies and after 10 s otherwise.
		val deadline = System.currentTimeMillis() + 10_000
		while (!paths.xSocket.exists()) {
			if (xServer?.isAlive != true) throw IOException("The X server exited; see logs/x11.log")
			if (System.currentTimeMillis() > deadline) throw IOException("The X server didn't start in 10 s")
			Thread.sleep(50)
		}
		ScreenLog.add("X server started")
	}

	// Extra environment for debuggable builds, read from "<process>.<key><sep><value>" lines of debug.env
	private fun debugEnvironment(context: Context, process: String): Map<String, String> {
		if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return emptyMap()
		val file = File(Paths(context).files, "debug.env")
		if (!file.exists()) return emptyMap()
		// Only the first '=' splits a line, so values may contain '='; a repeated key keeps its
		// last value.
		return file.readLines()
				.mapNotNull {
					val line = it.trim()
					line.removePrefix("$process.")
							.takeIf { line.startsWith("$process.") }
							?.split('=', limit = 2)
							?.takeIf { pair -> pair.size == 2 }
							?.let { pair -> pair[0] to pair[1] }
				}
				.toMap()
				.also { if (it.isNotEmpty()) Log.i("AlveRia", "debug.env for $process: $it") }
	}

	/**
	 * Starts the bridges and a bundled program without an X server or state tracking; the caller
	 * owns the returned process.
	 */
	fun runTool(context: Context, name: String): Process {
		val paths = Paths(context)
		paths.logs.mkdirs()
		AudioBridge.start(paths)
		InputBridge.start(context, paths)
		return glibc(paths, listOf(File(paths.prefix, "bin/$name").path), "$name.log")
	}

	private fun uiScale(context: Context): Map<String, String> {
		// For example, a natural scale of 1.0 and a chosen scale of 0.5 give "2.00"; results below
		// 0.25 are raised to 0.25.
		val scale = Settings.naturalResolutionScale(context) / Settings.resolutionScale(context)
		return mapOf("SDL_VIDEO_X11_SCALING_FACTOR" to "%.2f".format(Locale.ROOT, scale.coerceAtLeast(0.25f)))
	}

	private fun fpsCounter(context: Context) =
		if (Settings.fpsCounter(context)) mapOf("GALLIUM_HUD" to "simple,fps")
		else emptyMap()

	// Runs a program through the bundled glibc loader with a clean environment
	private fun glibc(paths: Paths, command: List<String>, log: String, extra: Map<String, String> = emptyMap(), libraries: File? = null): Process {
		// The bundled lib folder comes first, then the driver libraries when given, joined with
		// ':'.
		val loaderPath = listOfNotNull(paths.lib, libraries).joinToString(":", transform = File::getPath)
		val builder = ProcessBuilder(listOf(paths.loader.path, "--library-path", loaderPath) + command)
		builder.environment().apply {
			// Cleared so nothing inherited from the app process reaches the program; extra is
			// applied last and can override any key.
			clear()

			put("HOME", paths.home.path)
			put("TMPDIR", paths.tmp.path)
			put("XDG_RUNTIME_DIR", paths.tmp.path)
			put("PATH", "/system/bin")
			put("LANG", "C.UTF-8")
			put("TZ", posixTimeZone())

			put("DISPLAY", paths.xSocket.path)
			put("GCONV_PATH", File(paths.lib, "gconv").path)

			put("VK_DRIVER_FILES", File(paths.prefix, "share/vulkan/icd.d/freedreno_icd.aarch64.json").path)
			put("__EGL_VENDOR_LIBRARY_DIRS", File(paths.prefix, "share/glvnd/egl_vendor.d").path)
			put("MESA_LOADER_DRIVER_OVERRIDE", "zink")

			put("SDL_VIDEO_DRIVER", "x11")
			put("SDL3_DYNAMIC_API", File(paths.lib, "libSDL3.so.0").path)

			put("SDL_AUDIO_DRIVER", "alveria")
			put("ALVERIA_AUDIO", paths.audioSocket.path)
			put("ALVERIA_INPUT", paths.inputSocket.path)
			put("SDL_GAMECONTROLLER_IGNORE_DEVICES_EXCEPT", "")
			put("ALVERIA_FRAME_RATE", paths.frameRate.path)
			put("ALVERIA_PROGRAM", command.first())

			put("GLIBC_LD_LIBRARY_PATH", loaderPath)

			putAll(extra)
		}
		return builder.redirectErrorStream(true).redirectOutput(File(paths.logs, log)).start()
	}

	private fun writeConfig(paths: Paths, spriteQuality: String, keyboard: Boolean, panvk: Boolean, effects: Boolean?) {
		val original = if (paths.config.exists()) paths.config.readText() else ""
		// A config without the version header is replaced by a bare header, and its old content is
		// dropped.
		val base = if (original.startsWith("; version=")) original else "; version=13\n"
		val text = base
				.let { setIni(it, "path", "read-data", File(paths.game, "data").path) }
				.let { setIni(it, "path", "write-data", paths.gameData.path) }
				.let { setIni(it, "input", "input-method", if (keyboard) "keyboard-and-mouse" else "game-controller") }
				.let { ini ->
					if (Regex("(?m)^ui-scale-mode=").containsMatchIn(ini)) ini
					else {
						val scale = setIni(ini, "interface", "ui-scale-mode", "manual-display-points")
						setIni(scale, "interface", "custom-proportional-ui-scale", "1.25")
					}
				}
				.let { setIni(it, "graphics", "graphics-quality", spriteQuality) }
				.let { ini ->
					listOf("gpu-accelerated-compression", "gpu-accelerated-mipmap-compression")
							.fold(ini) { acc, key -> setIni(acc, "graphics", key, (!panvk).toString()) }
				}
				.let { ini ->
					if (effects == null) ini
					else EFFECTS.fold(ini) { acc, key -> setIni(acc, "graphics", key, effects.toString()) }
				}
		paths.config.parentFile?.mkdirs()
		paths.config.writeText(text)
	}

	/**
	 * Graphics keys switched together by the light graphics setting.
	 */
	private val EFFECTS = listOf(
			"show-smoke",
			"show-clouds",
			"show-fog",
			"show-space-dust",
			"show-decoratives",
			"show-particles",
			"show-item-shadows",
			"show-inserter-shadows",
			"additional-terrain-effects",
			"high-quality-terrain",
			"elevated-rail-shadows",
	)

	/**
	 * Log phrases after which the game is killed and noWindow is set; WINDOW_OPENED ends the watch
	 * instead.
	 */
	private val NO_WINDOW = listOf(
			"Failed to create an application window",
			"Failed to create OpenGL context",
	)
	private const val WINDOW_OPENED = "Initialised OpenGL"

	// Sets key=value inside the given section, adding the key or the section when missing
	private fun setIni(ini: String, section: String, key: String, value: String): String {
		val line = "$key=$value"
		val keyLine = Regex("(?m)^" + Regex.escape(key) + "=.*$")
		val sectionHead = Regex("(?m)^\\[" + Regex.escape(section) + "\\]$")
		// A missing section is appended at the end after a blank line.
		val head = sectionHead.find(ini) ?: return ini.trimEnd('\n') + "\n\n[$section]\n$line\n"

		// The section body runs from the newline after the header to the next line starting with
		// '[' or the end. For example, setting bar=2 in "[graphics]\nfoo=1\n" gives the body
		// "\nfoo=1\n", which becomes "\nbar=2\nfoo=1\n".
		val next = Regex("(?m)^\\[").find(ini, head.range.last + 1)?.range?.first ?: ini.length
		val body = ini.substring(head.range.last + 1, next)
		val newBody = when {
			// Every matching key line in the section is replaced; escapeReplacement keeps '$' and
			// '\' in values literal.
			keyLine.containsMatchIn(body) -> body.replace(keyLine, Regex.escapeReplacement(line))
			else -> "\n$line" + body
		}
		return ini.substring(0, head.range.last + 1) + newBody + ini.substring(next)
	}

	// POSIX TZ offsets have the opposite sign of the usual UTC offset
	private fun posixTimeZone(): String {
		// The offset is in minutes at launch time. For example, UTC+5:30 is 330, which gives
		// "UTC-05:30".
		val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
		return String.format(Locale.ROOT, "UTC%s%02d:%02d", if (offset >= 0) "-" else "+", abs(offset) / 60, abs(offset) % 60)
	}
}
