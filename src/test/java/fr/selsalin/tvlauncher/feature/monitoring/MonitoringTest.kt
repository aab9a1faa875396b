/*
 * Tests that home, once install and permissions are marked completed, starts MonitorService and
 * relaunches tvSlide according to the monitoring status broadcasts it receives. Each status is
 * sent as a broadcast and given a short clock advance to be handled. Launches are counted by
 * draining the started-activity queue, so every count covers only the time since the previous
 * count.
 */
package fr.selsalin.tvlauncher.feature.monitoring

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.core.preferences.InstallerStatus
import fr.selsalin.tvlauncher.core.preferences.PermissionStatus
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.StateStore
import fr.selsalin.tvlauncher.feature.monitoring.data.MonitorService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MonitoringTest : LauncherTest() {

    private val tvSlide = "com.wildcopper.tvslide4droid"

    private fun status(value: String) {
        app.sendBroadcast(Intent("fr.selsalin.tvslide.MONITORING_STATUS").putExtra("status", value))
        // Moves the clock forward 100 ms so the receiver has handled the status before the next
        // check.
        advance(100)
    }

    /** How many times TvSlide was started since the last call. */
    private fun tvSlideLaunches(): Int {
        var count = 0
        while (true) {
            // Each intent is consumed as it is read; the loop ends when the queue is empty.
            val intent = shadowOf(app).nextStartedActivity ?: return count
            if (intent.component?.packageName == tvSlide) count++
        }
    }

    @Test
    fun `home monitors TvSlide once its permissions are granted and relaunches it`() {
        // As device owner no TvSlide permission waits for the user, so home stays in front.
        makeDeviceOwner()
        installApp(tvSlide, "TvSlide")
        // Both steps are stored as completed, so home starts monitoring at once instead of showing
        // setup screens.
        save(PreferenceKeys.Installer.STATE, StateStore.encodeInstallerStatus(InstallerStatus.COMPLETED))
        save(PreferenceKeys.Permissions.STATE, StateStore.encodePermissionStatus(PermissionStatus.COMPLETED))
        launch()

        awaitText("TvSlide en arrière-plan - relancement...")
        until { shadowOf(app).peekNextStartedService()?.component?.className == MonitorService::class.java.name }
        until { tvSlideLaunches() > 0 }

        status("FOREGROUND")
        awaitText("TvSlide actif")
        advance(6_000)
        // While tvSlide reports itself in the foreground, six seconds pass without a relaunch.
        assertEquals(0, tvSlideLaunches())

        status("BACKGROUND")
        advance(4_000)
        assertEquals(0, tvSlideLaunches())
        advance(1_500)
        // Together with the previous check, this places the relaunch between 4 and 5.5 seconds
        // after the BACKGROUND status.
        assertEquals(true, tvSlideLaunches() > 0)

        status("SHOULD_PAUSE_MONITORING")
        awaitText("Monitoring en pause")

        status("EXTINCTION")
        awaitText("TvSlide arrêté")
        advance(1_500)
        // Drains any launches made so far, so the count after the click covers only the restart.
        tvSlideLaunches()
        compose.onNodeWithText("Redémarrer").performClick()
        until { tvSlideLaunches() > 0 }
    }
}
