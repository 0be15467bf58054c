package app.alveria

import android.app.AlertDialog
import app.alveria.host.Host
import com.an1.unpackdata.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun installerOpens() {
        val app = Host.prepare()
        assertTrue(app is AlveRiaApp)
        assertEquals("AlveRia", app.getString(R.string.app_name))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
    }
}
