package app.alveria.stage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View.MeasureSpec
import app.alveria.Paths
import app.alveria.host.Host
import app.alveria.stage.Stage.Scene
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StageTest {

    @Test
    fun welcomeBuildsItselfOverTime() {
        val stage = stage()
        stage.show(Scene.WELCOME)
        idle(300)
        val early = picture(stage, "welcome-early")
        idle(5000)
        // Belts, machines, inserters and poles now stand where only ghosts or nothing were.
        assertTrue(changed(early, picture(stage, "welcome")) > W * H / 10)
    }

    @Test
    fun importFollowsProgress() {
        val stage = stage()
        // Progress given before the scene is shown carries over to it.
        stage.progress(50)
        stage.show(Scene.IMPORT)
        idle(1000)
        // Same moment, three progress values: only the progress makes them differ.
        val half = picture(stage, "import-50")
        stage.progress(0)
        val none = picture(stage, "import-0")
        stage.progress(100)
        assertTrue(changed(none, half) > W * H / 50)
        assertTrue(changed(none, picture(stage, "import-100")) > changed(none, half))
    }

    @Test
    fun factoryIsBuiltFromTheGameSpritesThenCrossFadesAndFilters() {
        val stage = stage()
        // The stand-in game's sprites, where the game is unpacked.
        File(Host.target, "stub-game").copyRecursively(Paths(stage.context).game)
        stage.show(Scene.FACTORY)
        // Nothing yet: the factory is being built off the main thread.
        assertTrue(picture(stage).pixels().all { it == BACKGROUND })
        val deadline = System.currentTimeMillis() + 20_000
        while (picture(stage).pixels().none { it == GRASS } && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle(20) }
        idle(1000)
        val factory = picture(stage, "factory")
        assertTrue(factory.pixels().count { it == GRASS } > W * H / 10)
        assertTrue(factory.pixels().any { it == ASSEMBLER })

        // Welcome comes in over the factory: while it fades, the picture is a blend of both.
        stage.show(Scene.WELCOME)
        idle(150)
        val blend = picture(stage, "factory-to-welcome")
        idle(1000)
        val welcome = picture(stage)
        assertTrue(green(welcome) + 10 < green(blend) && green(blend) + 10 < green(factory))

        // Dimmed and grey, eased from the full colours.
        stage.show(Scene.WELCOME, dim = .5f, saturate = 0f)
        idle(200)
        val easing = picture(stage)
        idle(1000)
        val grey = picture(stage, "welcome-dim-grey")
        assertTrue(grey.pixels().all { Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it) })
        assertTrue(colour(welcome) > colour(easing) && colour(easing) > 0)
        assertTrue(bright(welcome) > bright(easing) && bright(easing) > bright(grey))

        // Release recycles the factory's sprites: drawing it again fails. The factory is the
        // stage's own, so it is taken from its drawings.
        val drawn = Stage::class.java.getDeclaredField("drawings").apply { isAccessible = true }.get(stage) as Map<*, *>
        val built = drawn[Scene.FACTORY] as Drawing
        stage.release()
        assertTrue(runCatching { built.draw(Canvas(factory), W, H, 0.0) }.isFailure)
    }

    @Test
    fun factoryWithoutTheGameFallsBackToWelcome() {
        val stage = stage()
        stage.show(Scene.FACTORY)
        val deadline = System.currentTimeMillis() + 20_000
        while (picture(stage).pixels().all { it == BACKGROUND } && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle(20) }
        idle(5000)
        val fallback = picture(stage, "factory-fallback")
        // The blueprint: drawn, and blue.
        assertTrue(changed(fallback, blank()) > W * H / 2)
        assertTrue(fallback.pixels().average { Color.blue(it) } > fallback.pixels().average { Color.green(it) })
    }

    @Test
    fun pauseAndResumeStopAndRestartFrames() {
        // Frames come as the clock moves on, one per frame delay, not all at once.
        ShadowChoreographer.setPaused(true)
        val stage = stage()
        stage.show(Scene.WELCOME)
        stage.resume()
        picture(stage)
        idle(100)
        assertTrue(stage.isDirty)
        stage.pause()
        picture(stage)
        idle(100)
        assertFalse(stage.isDirty)
        stage.resume()
        idle(100)
        assertTrue(stage.isDirty)
        stage.pause()
    }

    private fun stage() = Host.prepare().let { Stage(it, Paths(it)) }.apply {
        measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY))
        layout(0, 0, W, H)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The stage drawn now; with a name, also kept as target/stage/NAME.png to look at. */
    private fun picture(stage: Stage, name: String? = null): Bitmap {
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        stage.draw(Canvas(bitmap))
        if (name != null) File(Host.target, "stage/$name.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    private fun blank() = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).apply { eraseColor(BACKGROUND) }

    private fun Bitmap.pixels() = IntArray(W * H).also { getPixels(it, 0, W, 0, 0, W, H) }

    private fun IntArray.average(channel: (Int) -> Int) = sumOf { channel(it).toLong() } / size.toDouble()

    private fun changed(a: Bitmap, b: Bitmap) = a.pixels().zip(b.pixels()).count { (x, y) -> x != y }

    private fun green(b: Bitmap) = b.pixels().average { Color.green(it) }

    private fun bright(b: Bitmap) = b.pixels().average { maxOf(Color.red(it), Color.green(it), Color.blue(it)) }

    private fun colour(b: Bitmap) = b.pixels().average { maxOf(Color.red(it), Color.green(it), Color.blue(it)) - minOf(Color.red(it), Color.green(it), Color.blue(it)) }

    private companion object {
        const val W = 880
        const val H = 440
        const val BACKGROUND = 0xFF091726.toInt()
        const val GRASS = 0xFF3F7F2F.toInt()
        const val ASSEMBLER = 0xFF4F6F9F.toInt()
    }
}
