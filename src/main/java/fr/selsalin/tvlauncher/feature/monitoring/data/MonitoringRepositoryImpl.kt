/*
 * Implements MonitoringRepository. Status observation and listener start and stop are passed to
 * MonitoringBroadcastClient, and MonitorService is also started when monitoring begins.
 * launchTvSlide opens the external app by its package name through the package manager. Status
 * observation returns the client's shared StateFlow, so every collector sees the same latest
 * value.
 */
package fr.selsalin.tvlauncher.feature.monitoring.data

import android.content.Context
import android.content.Intent

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.monitoring.domain.MonitoringRepository

import kotlinx.coroutines.flow.Flow

/**
 * Implementation of MonitoringRepository using broadcasts and package manager.
 */
internal class MonitoringRepositoryImpl(
    private val context: Context,
    private val broadcastClient: MonitoringBroadcastClient
) : MonitoringRepository {

    private val logger = logger()

    companion object {
        private const val TVSLIDE_PACKAGE = "com.wildcopper.tvslide4droid"
    }

    override fun observeMonitoringStatus(): Flow<MonitoringStatus> {
        // Collectors get the current value as soon as they start collecting, then each later
        // change.
        return broadcastClient.statusFlow
    }

    override suspend fun startMonitoring() {
        try {
            logger.info("Starting monitoring broadcast listener")
            // The listener starts before the service. startListening swallows its own errors, so
            // this catch mainly sees startService failures, which are rethrown to the caller.
            broadcastClient.startListening()
            context.startService(Intent(context, MonitorService::class.java))
            logger.debug("Monitoring broadcast listener started")
        } catch (e: Exception) {
            logger.error("Failed to start monitoring", e)
            throw e
        }
    }

    /**
     * Errors here are logged and not rethrown, unlike in startMonitoring.
     */
    override fun stopMonitoring() {
        try {
            logger.info("Stopping monitoring broadcast listener")
            broadcastClient.stopListening()
            logger.debug("Monitoring broadcast listener stopped")
        } catch (e: Exception) {
            logger.warning("Error while stopping monitoring", e)
        }
    }

    override suspend fun launchTvSlide(): Boolean {
        return try {
            logger.info("Attempting to launch TvSlide application")
            // Returns null when the package is not installed or has no launch activity, which
            // leads to a false result.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(TVSLIDE_PACKAGE)
            if (launchIntent != null) {
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // together with SINGLE_TOP brings an existing instance forward instead of stacking
                // a new one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

                context.startActivity(launchIntent)
                logger.info("TvSlide launch intent sent successfully")
                true
            } else {
                logger.error("TvSlide package not found - cannot create launch intent")
                false
            }
        } catch (e: Exception) {
            // Any exception during the launch also yields false.
            logger.error("Failed to launch TvSlide", e)
            false
        }
    }
}
