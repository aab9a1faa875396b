/*
 * Turns monitoring status broadcasts into a StateFlow. startListening registers a receiver whose
 * callback maps each status string to a MonitoringStatus and stores it in the flow. stopListening
 * unregisters that receiver. The isListening flag guards both calls, so a repeated start or stop
 * does nothing. The flow keeps its last value across a stop and a later restart.
 */
package fr.selsalin.tvlauncher.feature.monitoring.data

import android.content.Context
import android.content.IntentFilter

import fr.selsalin.tvlauncher.core.logger.logger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Client that listens to monitoring status broadcasts from TVSlide.
 */
internal class MonitoringBroadcastClient(
    private val context: Context
) {
    private val logger = logger()
    /**
     * Holds BACKGROUND until the first broadcast arrives; a StateFlow skips a value equal to the
     * current one, so repeated identical statuses are not emitted again.
     */
    private val _statusFlow = MutableStateFlow(MonitoringStatus.BACKGROUND)
    val statusFlow: StateFlow<MonitoringStatus> = _statusFlow.asStateFlow()

    private var receiver: MonitoringBroadcastReceiver? = null
    private var isListening = false

    /**
     * Starts listening to monitoring status broadcasts.
     */
    fun startListening() {
        // Prevents a second receiver being registered while one is already active.
        if (isListening) return

        try {
            logger.debug("Starting monitoring broadcast listener")

            receiver = MonitoringBroadcastReceiver { status ->
                logger.info("Received broadcast with status: $status")
                // Any unknown string falls back to BACKGROUND; for example "PAUSED" logs a warning
                // and stores BACKGROUND.
                val monitoringStatus = when (status) {
                    MonitoringBroadcastReceiver.STATUS_FOREGROUND -> MonitoringStatus.FOREGROUND
                    MonitoringBroadcastReceiver.STATUS_BACKGROUND -> MonitoringStatus.BACKGROUND
                    MonitoringBroadcastReceiver.STATUS_SHOULD_PAUSE_MONITORING -> MonitoringStatus.SHOULD_PAUSE_MONITORING
                    MonitoringBroadcastReceiver.STATUS_EXTINCTION -> MonitoringStatus.EXTINCTION
                    else -> {
                        logger.warning("Unknown monitoring status: $status")
                        MonitoringStatus.BACKGROUND
                    }
                }

                logger.info("Monitoring status updated from $status to: $monitoringStatus")
                _statusFlow.value = monitoringStatus
            }

            val filter = IntentFilter(MonitoringBroadcastReceiver.ACTION_MONITORING_STATUS)
            // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            // Set only after registration succeeds, so a failed attempt leaves the client free to
            // try again.
            isListening = true

            logger.info("Monitoring broadcast listener started")
        } catch (e: Exception) {
            // Errors are logged and swallowed, so callers never see a failure to register.
            logger.error("Failed to start monitoring broadcast listener", e)
        }
    }

    /**
     * Stops listening to monitoring status broadcasts.
     */
    fun stopListening() {
        if (!isListening) return

        try {
            // If unregistering throws, isListening stays true and a later stop tries again.
            receiver?.let { context.unregisterReceiver(it) }
            receiver = null
            isListening = false

            logger.info("Monitoring broadcast listener stopped")
        } catch (e: Exception) {
            logger.warning("Error stopping monitoring broadcast listener", e)
        }
    }
}
