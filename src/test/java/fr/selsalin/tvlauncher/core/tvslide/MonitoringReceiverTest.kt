/*
 * Drives MonitoringManager with status broadcasts and checks the state it moves to and when it
 * restarts TvSlide. A restart is seen as an activity start for the TvSlide package. status sends
 * one broadcast and advances the clock 100 ms so the receiver's work runs. Restarts come on fake
 * time: about 5 s after BACKGROUND and about 120 s after WILL_UPDATE. For WILL_UPDATE, nothing has
 * started at 119.1 s and a start has happened by 120.1 s.
 */
package fr.selsalin.tvlauncher.core.tvslide

import android.content.Intent
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.domain.model.MonitoringState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MonitoringReceiverTest : LauncherTest() {

    private val tvSlide = "com.wildcopper.tvslide4droid"
    private val manager get() = koin.get<MonitoringManager>()

    private fun status(value: String) {
        app.sendBroadcast(Intent(MonitoringReceiver.ACTION_MONITORING_STATUS).putExtra("status", value))
        advance(100)
    }

    /**
     * Every recorded start is drained, not just the first. This keeps starts from one step out of
     * later checks, and the result is true if any start went to the TvSlide package.
     */
    private fun tvSlideStarted(): Boolean {
        var started = false
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return started
            started = started || intent.component?.packageName == tvSlide
        }
    }

    @Test
    fun `status broadcasts drive the monitoring states and restart TvSlide`() {
        installApp(tvSlide, "TvSlide")

        status("BACKGROUND")
        assertEquals(MonitoringState.PendingRestart, manager.state.value)
        advance(5_000)
        assertEquals(true, tvSlideStarted())
        assertEquals(MonitoringState.Running, manager.state.value)

        // Once SHOULD_PAUSE_MONITORING arrives, a BACKGROUND status leaves the state Paused
        // instead of PendingRestart.
        status("SHOULD_PAUSE_MONITORING")
        status("BACKGROUND")
        assertEquals(MonitoringState.Paused, manager.state.value)

        status("WILL_UPDATE")
        assertEquals(MonitoringState.WaitingUpdate, manager.state.value)
        advance(119_000)
        assertEquals(false, tvSlideStarted())
        advance(1_000)
        assertEquals(true, tvSlideStarted())
        assertEquals(MonitoringState.Running, manager.state.value)

        // An unknown status leaves the state as it was.
        status("NOT_A_STATUS")
        assertEquals(MonitoringState.Running, manager.state.value)
    }

    @Test
    fun `FOREGROUND cancels the pending restarts and a missing TvSlide is reported`() {
        installApp(tvSlide, "TvSlide")
        status("BACKGROUND")
        // FOREGROUND cancels a pending restart. After two such cancels, 130 s covers both delays
        // and still no start occurs.
        status("FOREGROUND")
        status("WILL_UPDATE")
        status("FOREGROUND")
        advance(130_000)
        assertEquals(false, tvSlideStarted())
        assertEquals(MonitoringState.Running, manager.state.value)

        shadowOf(packageManager).deletePackage(tvSlide)
        // initialize checks again for the package and reports NotInstalled without starting
        // anything.
        manager.initialize()
        assertEquals(MonitoringState.NotInstalled, manager.state.value)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
