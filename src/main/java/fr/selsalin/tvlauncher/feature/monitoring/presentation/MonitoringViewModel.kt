package fr.selsalin.tvlauncher.feature.monitoring.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.monitoring.data.MonitoringStatus
import fr.selsalin.tvlauncher.feature.monitoring.domain.MonitoringRepository
import fr.selsalin.tvlauncher.feature.monitoring.domain.StartMonitoringUseCase
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionRepository
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionState

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for managing TvSlide monitoring operations and automatic restart after extinction.
 * 
 * It provides the monitoring status to UI components, starts monitoring once permissions
 * are completed and handles automatic TvSlide restart when extinction is detected.
 * 
 * @see MonitoringRepository
 * @see StartMonitoringUseCase
 * @see MonitoringStatus
 */
class MonitoringViewModel(
    private val monitoringRepository: MonitoringRepository,
    private val startMonitoringUseCase: StartMonitoringUseCase,
    private val permissionRepository: PermissionRepository
) : ViewModel() {
    
    private val logger = logger()
    
    // Job for managing delayed bring-to-foreground operations
    private var bringToForegroundJob: Job? = null
    
    /**
     * Observable monitoring status for UI components.
     * 
     * This StateFlow provides the current monitoring status and automatically
     * updates when the repository status changes.
     */
    val monitoringStatus: StateFlow<MonitoringStatus> = monitoringRepository
        .observeMonitoringStatus()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = MonitoringStatus.BACKGROUND
        )
    
    companion object {
        /**
         * Delay in milliseconds before attempting to bring TvSlide to foreground.
         */
        private const val BRING_TO_FOREGROUND_DELAY_MS = 5000L
    }
    
    /**
     * Runs after monitoringStatus is set because property initializers and init blocks run in
     * declaration order. Moving this block above that property would hand the collector a null
     * flow.
     */
    init {
        logger.debug("MonitoringViewModel initialized")
        observePermissionCompletion()
        observeMonitoringStatusChanges()
    }
    
    /**
     * Manually starts monitoring operations through the start monitoring use case.
     */
    fun startMonitoring() {
        viewModelScope.launch {
            try {
                val success = startMonitoringUseCase()
                if (success) {
                    logger.info("Manual monitoring start successful")
                } else {
                    logger.warning("Manual monitoring start failed")
                }
            } catch (e: Exception) {
                logger.error("Failed to start monitoring manually", e)
            }
        }
    }
    
    /**
     * Observes permission completion and starts monitoring when permissions are completed.
     * 
     * Waits for the first completed permission state and then automatically
     * starts monitoring operations.
     */
    private fun observePermissionCompletion() {
        viewModelScope.launch {
            try {
                logger.debug("Waiting for TvSlide permissions to complete")
                // Only the first Completed state matters, and later permission changes never
                // restart or stop monitoring. If the flow ends without a Completed state, first()
                // throws NoSuchElementException, which the catch below logs.
                permissionRepository.observePermissionState()
                    .filter { permissionState -> permissionState is PermissionState.Completed }
                    .first()
                
                logger.info("TvSlide permissions completed - starting monitoring")
                
                // Permissions are now completed, start monitoring automatically
                val success = startMonitoringUseCase()
                if (success) {
                    logger.info("Monitoring started successfully after permission completion")
                } else {
                    logger.error("Failed to start monitoring after permission completion")
                }
            } catch (e: Exception) {
                logger.error("Error while waiting for permission completion", e)
            }
        }
    }
    
    /**
     * Observes monitoring status changes and manages automatic TvSlide restart.
     * 
     * On extinction it attempts to restart TvSlide; while TvSlide is in background
     * it schedules bringing it back to foreground after a delay.
     */
    private fun observeMonitoringStatusChanges() {
        viewModelScope.launch {
            // This collector keeps the shared flow subscribed for the ViewModel's whole life, so
            // the 5000 ms stop timeout never applies while it runs. It first receives the initial
            // BACKGROUND, so a relaunch is scheduled about 5 s after creation unless another
            // status arrives sooner. Equal consecutive statuses are not re-emitted, so one
            // BACKGROUND schedules one job. The jobs are launched in viewModelScope, not as
            // children of this block, so collectLatest never cancels them and each branch cancels
            // them itself.
            monitoringStatus.collectLatest { status ->
                logger.debug("Monitoring status changed: $status")
                
                when (status) {
                    MonitoringStatus.EXTINCTION -> {
                        logger.info("TvSlide extinction detected - scheduling restart")
                        // Cancel any pending bring-to-foreground job
                        bringToForegroundJob?.cancel()
                        bringToForegroundJob = null
                        // The restart job is not stored in bringToForegroundJob, so a later
                        // FOREGROUND or BACKGROUND does not cancel it. launchTvSlide runs about 1
                        // s after extinction either way.
                        handleTvSlideExtinction()
                    }
                    
                    // Leaves any pending bring-to-foreground job untouched, so a relaunch
                    // scheduled by an earlier BACKGROUND still fires.
                    MonitoringStatus.SHOULD_PAUSE_MONITORING -> {
                        logger.info("TvSlide requested monitoring pause")
                        // ViewModel just logs the state for debugging
                    }
                    
                    MonitoringStatus.FOREGROUND -> {
                        logger.debug("TvSlide is in foreground - monitoring active")
                        // Cancel any pending bring-to-foreground job since TvSlide is now in foreground
                        bringToForegroundJob?.let { job ->
                            if (job.isActive) {
                                job.cancel()
                                logger.info("Cancelled bring-to-foreground job - TvSlide returned to foreground by itself")
                            }
                        }
                        bringToForegroundJob = null
                    }
                    
                    MonitoringStatus.BACKGROUND -> {
                        logger.debug("TvSlide is in background - scheduling bring to foreground with ${BRING_TO_FOREGROUND_DELAY_MS}ms delay")
                        // Cancel any existing bring-to-foreground job to avoid multiple concurrent jobs
                        bringToForegroundJob?.cancel()
                        // Schedule a new bring-to-foreground job with cancellation policy
                        bringToForegroundJob = viewModelScope.launch {
                            try {
                                // For example, BACKGROUND at t=0 calls launchTvSlide at about t=5
                                // s. A FOREGROUND or EXTINCTION before then cancels this delay,
                                // and nothing is launched.
                                delay(BRING_TO_FOREGROUND_DELAY_MS)
                                logger.info("Delay completed - bringing TvSlide back to foreground")
                                val success = monitoringRepository.launchTvSlide()
                                if (success) {
                                    logger.info("TvSlide brought back to foreground from background after delay")
                                } else {
                                    logger.error("Failed to bring TvSlide to foreground from background after delay")
                                }
                            } catch (e: Exception) {
                                // Job was cancelled or failed - cancellation is expected when TvSlide returns to foreground
                                if (e !is kotlinx.coroutines.CancellationException) {
                                    logger.error("Error during bring-to-foreground delay", e)
                                }
                            } finally {
                                // Clear the job reference when completed, unless a newer job holds it
                                if (bringToForegroundJob === coroutineContext[Job]) bringToForegroundJob = null
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles TvSlide extinction by attempting to restart the application.
     * 
     * Waits briefly before attempting the restart and logs the outcome.
     */
    private fun handleTvSlideExtinction() {
        viewModelScope.launch {
            try {
                logger.info("Waiting before TvSlide restart...")
                // Small delay before restarting
                delay(1000)
                
                logger.info("Attempting to restart TvSlide after extinction")
                val success = monitoringRepository.launchTvSlide()
                
                if (success) {
                    logger.info("TvSlide restart initiated successfully")
                } else {
                    logger.error("Failed to restart TvSlide after extinction")
                }
                
            } catch (e: Exception) {
                logger.error("Error while handling TvSlide extinction", e)
            }
        }
    }
    
    /**
     * stopMonitoring is called directly rather than in a coroutine, so it does not depend on
     * viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        logger.debug("MonitoringViewModel cleared - stopping monitoring and cancelling jobs")
        // Cancel any pending bring-to-foreground job
        bringToForegroundJob?.cancel()
        // Ensure monitoring is stopped when ViewModel is cleared
        monitoringRepository.stopMonitoring()
    }
}
