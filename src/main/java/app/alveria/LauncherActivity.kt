package app.alveria

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.alveria.stage.Stage
import app.alveria.ui.BarView
import app.alveria.ui.BevelDrawable
import app.alveria.ui.Dropdown
import app.alveria.ui.FButton
import app.alveria.ui.Factorio
import app.alveria.ui.FramedDrawable
import app.alveria.ui.GuiSprites
import app.alveria.ui.Tone
import app.alveria.ui.dpi
import app.alveria.ui.stack
import com.termux.x11.MainActivity
import java.io.IOException
import kotlin.concurrent.thread

/**
 * The launcher: the stage behind a framed panel with play, quit, the game's import, the
 * preferences, the drivers and the update offer. Long work runs on a thread and posts back.
 */
class LauncherActivity : Activity() {

    private lateinit var paths: Paths
    private lateinit var stage: Stage
    private lateinit var column: LinearLayout
    private lateinit var bar: BarView

    /** The panel's line of status or error, and whether it is an error. */
    private var message: String? = null
    private var failed = false
    /** Whether work runs, the game's import among it; a bar shows while [progress]. */
    private var busy = false
    private var importing = false
    private var progress = false
    /** The release whose changes this launcher tells, the first time that version is seen. */
    private var news: Updates.Release? = null

    private val onSession: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paths = Paths(this)
        stage = Stage(this, paths)
        bar = BarView(this)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        }
        val panel = stack(this, Factorio.PANEL, false, 12, 8).apply {
            column.dividerDrawable = dividerDrawable
            addView(ScrollView(context).apply { addView(column) })
        }
        setContentView(FrameLayout(this).apply {
            addView(stage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // 380 dp wide, or the screen's width where it is narrower.
            val width = dpi(380).coerceAtMost(resources.displayMetrics.widthPixels - dpi(32))
            addView(panel, FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER).apply {
                setMargins(dpi(16), dpi(16), dpi(16), dpi(16))
            })
        })
        Session.addListener(onSession)
        render()
        checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        stage.resume()
    }

    override fun onPause() {
        stage.pause()
        super.onPause()
    }

    override fun onDestroy() {
        Session.removeListener(onSession)
        stage.release()
        super.onDestroy()
    }

    /** Rebuilds the panel from the game, the session, the work and the settings. */
    private fun render() {
        val game = paths.gameBinary.exists()
        stage.show(if (importing) Stage.Scene.IMPORT else if (game) Stage.Scene.FACTORY else Stage.Scene.WELCOME)
        column.removeAllViews()
        column.addView(text(getString(R.string.app_name), Factorio.HEADING, 700, 22f))

        val state = Session.state
        // Besides the work's own line: the quitting game, or what went wrong in the last run.
        val lastRun = when {
            state != Session.State.STOPPED -> null
            Session.noWindow -> "The game couldn't open a window with this driver."
            else -> Session.lastFailure?.let { "The game stopped with exit status $it." }
        }
        val status = message ?: lastRun ?: getString(R.string.game_quitting).takeIf { state == Session.State.QUITTING }
        status?.let { column.addView(text(it, if (failed || status == lastRun) Factorio.ERROR else Factorio.MUTED)) }
        if (progress) column.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, dpi(12)))

        val actions = LinearLayout(this)
        column.addView(actions)
        if (!game) {
            actions.addView(button("Import the game", Tone.GREEN) { pick(IMPORT_GAME) }, weighted())
        } else {
            actions.addView(button("Play", Tone.GREEN) { play() }, weighted())
            if (state != Session.State.STOPPED)
                actions.addView(button(getString(R.string.quit), Tone.RED) { Session.quit() }, weighted())
        }
        for (i in 0 until actions.childCount) actions.getChildAt(i).isEnabled = !busy && state != Session.State.QUITTING

        Updates.available?.takeIf { Updates.enabled(this) && Settings.checkForUpdates(this) }?.let { release ->
            if (Settings.updateShown(this) != release.version) {
                news = release
                Settings.setUpdateShown(this, release.version)
            }
            if (news === release) column.addView(text("Version ${release.version} is out.\n" +
                release.changes.joinToString("\n") { (version, notes) -> "$version\n" + notes.joinToString("\n") { "• $it" } }))
            column.addView(button("Update to ${release.version}", Tone.ORANGE) { update(release) }.apply { isEnabled = !busy }, tall())
        }

        if (game) preferences()
    }

    /** The driver, its import and removal, the game's settings and the controls' editor. */
    private fun preferences() {
        val drivers = Drivers.all(this)
        val chosen = Drivers.chosen(this)
        column.addView(text("Driver", weight = 600))
        column.addView(Dropdown(this, drivers.map {
            SpannableStringBuilder(it.name).append("\n").append(it.detail, RelativeSizeSpan(0.75f), 0)
        }) { choose(drivers[it].id) }.apply { selected = drivers.indexOfFirst { it.id == chosen } },
            LinearLayout.LayoutParams(MATCH_PARENT, dpi(52)))
        val driverButtons = LinearLayout(this)
        driverButtons.addView(button("Import a driver") { pick(IMPORT_DRIVER) }, weighted())
        if (Drivers.imported(this)) driverButtons.addView(button("Remove it", Tone.RED) {
            Drivers.remove(this, chosen)
            Settings.clearDriver(this)
            Settings.applyDriverDefaults(this)
            render()
        }, weighted())
        column.addView(driverButtons)

        val scales = Settings.resolutionScales(this)
        column.addView(choice("Resolution", scales.map { "$it%" }, scales.indexOf(Settings.resolutionScale(this))) {
            Settings.setResolutionScale(this, scales[it])
        })
        column.addView(choice("Border", Settings.BORDERS.map { if (it == 0) "None" else "$it dp" },
            Settings.BORDERS.indexOf(Settings.border(this))) { Settings.setBorder(this, Settings.BORDERS[it]) })
        column.addView(choice("Sprite quality", QUALITIES.map { it.replaceFirstChar(Char::titlecase) },
            QUALITIES.indexOf(Settings.spriteQuality(this))) { Settings.setSpriteQuality(this, QUALITIES[it]) })
        column.addView(choice("Frame rate", FRAME_RATES.map { "$it fps" },
            FRAME_RATES.indexOf(Settings.frameRate(this))) { Settings.setFrameRate(this, FRAME_RATES[it]) })

        column.addView(check("Light graphics", Settings.lightGraphics(this), Settings::setLightGraphics))
        column.addView(check("Frame-rate counter", Settings.fpsCounter(this), Settings::setFpsCounter))
        column.addView(check("Pause in the background", Settings.pauseInBackground(this), Settings::setPauseInBackground))
        column.addView(check("Vibration", Settings.vibration(this), Settings::setVibration))
        column.addView(check("Check for updates", Settings.checkForUpdates(this), Settings::setCheckForUpdates))

        column.addView(text("Driver options", weight = 600))
        column.addView(EditText(this).apply {
            background = FramedDrawable(context, Factorio.INSET_DARK, true)
            setText(Settings.driverOptions(context))
            hint = "KEY=VALUE …"
            setHintTextColor(Factorio.FAINT)
            setTextColor(Factorio.TEXT)
            typeface = Factorio.font(context, 400)
            textSize = 15f
            isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable) = Settings.setDriverOptions(context, s.toString())
            })
        }, LinearLayout.LayoutParams(MATCH_PARENT, dpi(44)))

        column.addView(button("Edit controls") {
            Settings.requestLayoutEditor(this)
            play()
        }.apply { isEnabled = !busy }, tall())
    }

    /** Back to a running game; otherwise the runtime when needed, a new session, then the game. */
    private fun play() {
        if (Session.state == Session.State.RUNNING || Session.state == Session.State.PAUSED) return openGame()
        work("Starting the game…", {
            if (!Runtime.isInstalled(this)) {
                runOnUiThread { message = "Unpacking the runtime…"; render() }
                Runtime.install(this)
            }
            Session.start(this)
        }) { openGame() }
    }

    /** The game screen in front; it brings the launcher back when it is asked for or the game stops. */
    private fun openGame() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        finish()
    }

    private fun choose(id: String) {
        Settings.setDriver(this, id)
        Settings.applyDriverDefaults(this)
        render()
    }

    private fun pick(request: Int) = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), request)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data?.takeIf { resultCode == RESULT_OK } ?: return
        when (requestCode) {
            IMPORT_GAME -> importGame(uri)
            IMPORT_DRIVER -> work("Importing the driver…", { Drivers.import(this, uri) }) { choose(it.id) }
        }
    }

    /** Unpacks the game's archive into its folder, its progress on the stage and the bar; a failure leaves nothing. */
    private fun importGame(uri: Uri) {
        importing = true
        progress = true
        bar.fraction = 0f
        stage.progress(0)
        work("Importing the game…", {
            // The document's size, as its provider tells it; without one the progress stays at 0.
            val size = runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { if (it.moveToFirst()) it.getLong(0) else null }
            }.getOrNull() ?: 0L
            try {
                val input = contentResolver.openInputStream(uri) ?: throw IOException("Can't open the selected file")
                var shown = -1
                CountingInputStream(input) { count ->
                    val percent = if (size > 0) (count * 100 / size).toInt() else 0
                    if (percent != shown) {
                        shown = percent
                        runOnUiThread { stage.progress(percent); bar.fraction = percent / 100f }
                    }
                }.use { untarXz(it, paths.game, strip = 1) }
            } catch (e: Throwable) {
                paths.game.deleteRecursively()
                throw e
            }
        }) { GuiSprites.reload() }
    }

    /** Downloads the release with the bar, then hands it to the package installer. */
    private fun update(release: Updates.Release) {
        progress = true
        bar.fraction = 0f
        work("Downloading version ${release.version}…", {
            val file = Updates.download(this, release) { runOnUiThread { bar.fraction = it } }
            Updates.install(this, file) { error -> message = error; failed = true; render() }
        }) {}
    }

    /** The release check, once until it comes back, when updates are offered and wanted. */
    private fun checkForUpdate() {
        if (!Updates.enabled(this) || !Settings.checkForUpdates(this) || Updates.checked) return
        thread(name = "alveria-updates") {
            runCatching { Updates.check(this) }.onFailure { Log.w(TAG, "The update check failed", it) }
            runOnUiThread { render() }
        }
    }

    /** Runs [job] on a thread with [status] shown, then [done] with its result, or its error in the panel. */
    private fun <T> work(status: String, job: () -> T, done: (T) -> Unit) {
        busy = true
        message = status
        failed = false
        render()
        thread(name = "alveria-launcher") {
            val result = runCatching(job)
            runOnUiThread {
                busy = false
                importing = false
                progress = false
                message = result.exceptionOrNull()?.let { it.message ?: it.toString() }
                failed = message != null
                result.onSuccess(done)
                render()
            }
        }
    }

    private fun text(value: CharSequence, color: Int = Factorio.TEXT, weight: Int = 400, size: Float = 15f) =
        TextView(this).apply {
            text = value
            setTextColor(color)
            typeface = Factorio.font(context, weight)
            textSize = size
        }

    private fun button(label: String, tone: Tone = Tone.GREY, onClick: () -> Unit) =
        FButton(this, label, tone).apply { setOnClickListener { onClick() } }

    /** A label with its dropdown beside it. */
    private fun choice(label: String, options: List<CharSequence>, selected: Int, onSelect: (Int) -> Unit) =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(label, weight = 600), weighted())
            addView(Dropdown(context, options, onSelect).apply { this.selected = selected },
                LinearLayout.LayoutParams(0, dpi(40), 1f))
        }

    /** A checkbox drawn by [BevelDrawable], kept with [set]. */
    private fun check(label: String, on: Boolean, set: (Context, Boolean) -> Unit) = CheckBox(this).apply {
        buttonDrawable = BevelDrawable(context, Tone.GREY, width = dpi(26), height = dpi(26)).apply { checkmark = true }
        background = null
        text = label
        isChecked = on
        setTextColor(Factorio.TEXT)
        typeface = Factorio.font(context, 600)
        textSize = 15f
        setPadding(dpi(10), 0, 0, 0)
        setOnCheckedChangeListener { _, value -> set(context, value) }
    }

    private fun weighted() = LinearLayout.LayoutParams(0, dpi(48), 1f)
    private fun tall() = LinearLayout.LayoutParams(MATCH_PARENT, dpi(44))

    private companion object {
        const val IMPORT_GAME = 1
        const val IMPORT_DRIVER = 2
        const val TAG = "AlveRia"
        /** The two sprite qualities [Settings.spriteQuality] names. */
        val QUALITIES = listOf("medium", "high")
        val FRAME_RATES = listOf(30, 60)
    }
}
