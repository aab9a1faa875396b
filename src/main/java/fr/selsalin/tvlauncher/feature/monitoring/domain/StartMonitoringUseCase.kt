package fr.selsalin.tvlauncher.feature.monitoring.domain

import fr.selsalin.tvlauncher.core.logger.logger

/**
 * Use case to start the monitoring process and launch TvSlide.
 */
class StartMonitoringUseCase(
    private val monitoringRepository: MonitoringRepository
) {
    private val logger = logger()
    
    /**
     * Starts the monitoring service, then launches TvSlide.
     * Returns false if any step throws.
     */
    suspend operator fun invoke(): Boolean {
        return try {
            logger.info("Starting TvSlide monitoring")
            
            // Monitoring starts first; if it throws, launchTvSlide is never called.
            monitoringRepository.startMonitoring()
            logger.debug("Monitoring service connection initiated")

            // A false launch result is only logged, and invoke still returns true, so false from
            // invoke means some step threw.
            val launchResult = monitoringRepository.launchTvSlide()
            if (launchResult) {
                logger.info("TvSlide launch initiated")
            } else {
                logger.warning("Failed to launch TvSlide - monitoring may not function properly")
            }
            
            logger.info("Monitoring startup completed successfully")
            true
        } catch (e: Exception) {
            logger.error("Failed to start monitoring", e)
            false
        }
    }
}
