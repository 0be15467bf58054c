/*
 * Checks that GameService's notification follows the session. The service is built from the intent
 * that starting a test session sends, and its single notification reads Playing, Paused or
 * Quitting… as Session moves and opens MainActivity. After Quit, the test expects no notification
 * left and a service that stopped itself.
 */
package app.alveria

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.alveria.host.Host
import com.termux.x11.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameServiceTest {
    private val app = Host.prepare()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun text() = notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun notificationFollowsTheSession() {
        Settings.setDriverOptions(app, "STUB_IGNORE_SIGTERM=1") // stays QUITTING until killed
        startTestSession(app)
        // The service is created from the intent the session start left with the app, not from a
        // new one.
        val service = Robolectric.buildService(GameService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 0)
        val notification = notifications.allNotifications.single()
        assertEquals("Playing", text())
        assertEquals("AlveRia", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        Session.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Paused", text())
        Session.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Playing", text())

        val quit = notification.actions.single { it.title == "Quit" }
        // Quit is delivered by sending the PendingIntent's saved intent to the same service again.
        service.withIntent(shadowOf(quit.actionIntent).savedIntent).startCommand(0, 0)
        assertEquals("Quitting…", text())
        // Ten seconds of looper time let any step of the quit that waits on the clock run before
        // the stop is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitStopped()
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }
}
