/*
 * Receives monitoring status broadcasts, checks the action, reads the status extra and hands the
 * raw string to the callback given at construction. The companion holds the action name, the extra
 * key and the known status strings that the client matches against.
 */
package fr.selsalin.tvlauncher.feature.monitoring.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import fr.selsalin.tvlauncher.core.logger.logger

/**
 * Broadcast receiver for monitoring status updates from TVSlide.
 */
internal class MonitoringBroadcastReceiver(
    private val onStatusReceived: (status: String) -> Unit
) : BroadcastReceiver() {

    companion object {
        const val ACTION_MONITORING_STATUS = "fr.selsalin.tvslide.MONITORING_STATUS"
        const val EXTRA_STATUS = "status"

        // Status values
        const val STATUS_FOREGROUND = "FOREGROUND"
        const val STATUS_BACKGROUND = "BACKGROUND"
        const val STATUS_SHOULD_PAUSE_MONITORING = "SHOULD_PAUSE_MONITORING"
        const val STATUS_EXTINCTION = "EXTINCTION"
    }

    private val logger = logger()

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, or an intent with any other action, is ignored.
        if (intent?.action != ACTION_MONITORING_STATUS) return

        val status = intent.getStringExtra(EXTRA_STATUS)
        // A missing extra is logged and dropped, so the callback only ever gets non-null strings;
        // checking the value itself is left to the callback.
        if (status != null) {
            logger.info("Received monitoring status broadcast: $status")
            onStatusReceived(status)
        } else {
            logger.warning("Received monitoring broadcast without status")
        }
    }
}
