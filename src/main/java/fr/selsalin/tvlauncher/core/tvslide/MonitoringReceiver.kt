/*
 * Receives TvSlide's monitoring broadcasts, turns the "status" extra into a TvSlideStatus and
 * hands it to MonitoringManager, which owns the state machine and timers. Intents with any other
 * action, a null intent, or a status that TvSlideStatus.fromValue cannot map are logged and
 * dropped, so only recognised statuses reach the manager.
 */
package fr.selsalin.tvlauncher.core.tvslide

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import fr.selsalin.tvlauncher.domain.model.TvSlideStatus

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Receives broadcast monitoring status messages from TvSlide
 *
 * TvSlide sends broadcasts with action "fr.selsalin.tvslide.MONITORING_STATUS"
 * containing an extra "status" field.
 */
class MonitoringReceiver : BroadcastReceiver(), KoinComponent {

    companion object {
        private const val TAG = "MonitoringReceiver"
        const val ACTION_MONITORING_STATUS = "fr.selsalin.tvslide.MONITORING_STATUS"
        const val EXTRA_STATUS = "status"
    }

    /**
     * Resolved from Koin lazily, on the first access inside onReceive.
     */
    private val monitoringManager: MonitoringManager by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent also fails this check, because its null action never equals the constant.
        if (intent?.action != ACTION_MONITORING_STATUS) {
            Log.w(TAG, "onReceive: Unknown action ${intent?.action}")
            return
        }

        val statusValue = intent.getStringExtra(EXTRA_STATUS)
        Log.d(TAG, "onReceive: Received status broadcast: $statusValue")

        // A null result covers both a missing extra and an unrecognised string.
        val status = TvSlideStatus.fromValue(statusValue)
        if (status == null) {
            Log.w(TAG, "onReceive: Unknown status value: $statusValue")
            return
        }

        Log.i(TAG, "onReceive: Forwarding status to MonitoringManager: $status")
        monitoringManager.onStatusReceived(status)
    }
}
