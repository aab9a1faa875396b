package fr.selsalin.tvlauncher.core.tvslide

import android.util.Log

import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerController
import fr.selsalin.tvlauncher.domain.model.DeviceOwnerResult
import fr.selsalin.tvlauncher.domain.model.MonitoringState
import fr.selsalin.tvlauncher.domain.model.TvSlideStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages TvSlide monitoring using broadcast-based status updates
 *
 * This manager handles the state machine for TvSlide monitoring based on
 * broadcast messages from TvSlide's monitoring system.
 */
class MonitoringManager(
    private val tvSlideController: TvSlideController,
    private val deviceOwnerController: DeviceOwnerController
) {

    companion object {
        private const val TAG = "MonitoringManager"
        private const val RESTART_DELAY_MS = 5000L  // 5 seconds
        private const val UPDATE_TIMEOUT_MS = 120000L  // 2 minutes
    }

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var restartJob: Job? = null
    private var updateTimeoutJob: Job? = null

    private val _state = MutableStateFlow<MonitoringState>(MonitoringState.Unknown)
    val state: StateFlow<MonitoringState> = _state.asStateFlow()

    /**
     * Called when a monitoring broadcast is received from TvSlide
     */
    fun onStatusReceived(status: TvSlideStatus) {
        val currentState = _state.value
        Log.i(TAG, "onStatusReceived: $status (current state: $currentState)")

        when (status) {
            TvSlideStatus.FOREGROUND -> handleForeground()
            TvSlideStatus.BACKGROUND -> handleBackground()
            TvSlideStatus.EXTINCTION -> handleExtinction()
            TvSlideStatus.SHOULD_PAUSE_MONITORING -> handlePauseMonitoring()
            TvSlideStatus.WILL_UPDATE -> handleWillUpdate()
        }
    }

    /**
     * Initialize monitoring when Launcher starts
     */
    fun initialize() {
        Log.i(TAG, "initialize: Starting TvSlide monitoring")

        if (!tvSlideController.isTvSlideInstalled()) {
            Log.w(TAG, "initialize: TvSlide is not installed")
            _state.value = MonitoringState.NotInstalled
            return
        }

        // Configure kiosk mode if Device Owner
        configureKioskModeIfDeviceOwner()

        // Launch TvSlide
        tvSlideController.startTvSlideIfNeeded()
    }

    /**
     * Configure kiosk mode (lock task packages) if app is Device Owner
     */
    private fun configureKioskModeIfDeviceOwner() {
        if (!deviceOwnerController.isDeviceOwner) {
            Log.i(TAG, "configureKioskModeIfDeviceOwner: Not Device Owner, skipping")
            return
        }

        Log.i(TAG, "configureKioskModeIfDeviceOwner: Configuring kiosk packages")

        when (val result = deviceOwnerController.configureLockTaskPackages()) {
            is DeviceOwnerResult.Success -> {
                Log.i(TAG, "configureKioskModeIfDeviceOwner: Kiosk packages configured successfully")
                deviceOwnerController.updateKioskModeConfigured(true)
            }
            is DeviceOwnerResult.Error -> {
                Log.e(TAG, "configureKioskModeIfDeviceOwner: Failed - ${result.message}")
            }
            is DeviceOwnerResult.NotDeviceOwner -> {
                Log.w(TAG, "configureKioskModeIfDeviceOwner: Not Device Owner")
            }
        }
    }

    /**
     * Handle FOREGROUND status: App is in front, monitoring normal
     */
    private fun handleForeground() {
        Log.i(TAG, "handleForeground: TvSlide is in foreground")
        cancelRestartTimer()
        cancelUpdateTimeout()
        val oldState = _state.value
        _state.value = MonitoringState.Running
        Log.i(TAG, "handleForeground: State transition $oldState -> Running")
    }

    /**
     * Handle BACKGROUND status: App went to background, start 5s timer
     */
    private fun handleBackground() {
        val currentState = _state.value

        // Ignore if monitoring is paused or waiting for update
        if (currentState is MonitoringState.Paused) {
            Log.i(TAG, "handleBackground: Ignored (monitoring paused)")
            return
        }
        if (currentState is MonitoringState.WaitingUpdate) {
            Log.i(TAG, "handleBackground: Ignored (waiting for update)")
            return
        }

        Log.i(TAG, "handleBackground: Starting 5s restart timer")
        startRestartTimer()
    }

    /**
     * Handle EXTINCTION status: App was killed, start 5s timer
     */
    private fun handleExtinction() {
        val currentState = _state.value

        // Ignore if monitoring is paused or waiting for update
        if (currentState is MonitoringState.Paused) {
            Log.i(TAG, "handleExtinction: Ignored (monitoring paused)")
            return
        }
        if (currentState is MonitoringState.WaitingUpdate) {
            Log.i(TAG, "handleExtinction: Ignored (waiting for update)")
            return
        }

        Log.i(TAG, "handleExtinction: Starting 5s restart timer")
        startRestartTimer()
    }

    /**
     * Handle SHOULD_PAUSE_MONITORING status: Enter paused state
     */
    private fun handlePauseMonitoring() {
        Log.i(TAG, "handlePauseMonitoring: Entering paused state")
        cancelRestartTimer()
        val oldState = _state.value
        _state.value = MonitoringState.Paused
        Log.i(TAG, "handlePauseMonitoring: State transition $oldState -> Paused")
    }

    /**
     * Handle WILL_UPDATE status: Wait for update, start 2min timeout
     */
    private fun handleWillUpdate() {
        Log.i(TAG, "handleWillUpdate: Entering waiting update state (2 min timeout)")
        cancelRestartTimer()
        val oldState = _state.value
        _state.value = MonitoringState.WaitingUpdate
        Log.i(TAG, "handleWillUpdate: State transition $oldState -> WaitingUpdate")
        startUpdateTimeout()
    }

    /**
     * Start the 5-second restart timer
     * If FOREGROUND is received before timer expires, cancel restart
     */
    private fun startRestartTimer() {
        cancelRestartTimer()

        _state.value = MonitoringState.PendingRestart
        restartJob = scope.launch {
            Log.i(TAG, "startRestartTimer: Timer started (5s)")
            delay(RESTART_DELAY_MS)

            // Check if we're still in pending restart state
            if (_state.value is MonitoringState.PendingRestart) {
                Log.i(TAG, "startRestartTimer: Timer expired, restarting TvSlide")
                tvSlideController.restartTvSlide()
                _state.value = MonitoringState.Running
            } else {
                Log.i(TAG, "startRestartTimer: State changed during timer, aborting restart")
            }
        }
    }

    /**
     * Cancel the restart timer if it's running
     */
    private fun cancelRestartTimer() {
        restartJob?.let { job ->
            if (job.isActive) {
                Log.i(TAG, "cancelRestartTimer: Cancelling pending restart")
                job.cancel()
            }
        }
        restartJob = null
    }

    /**
     * Start the 2-minute update timeout
     * If FOREGROUND is received before timeout, cancel restart
     */
    private fun startUpdateTimeout() {
        cancelUpdateTimeout()

        updateTimeoutJob = scope.launch {
            Log.i(TAG, "startUpdateTimeout: Timeout started (2 min)")
            delay(UPDATE_TIMEOUT_MS)

            // Check if we're still waiting for update
            if (_state.value is MonitoringState.WaitingUpdate) {
                Log.i(TAG, "startUpdateTimeout: Timeout expired, restarting TvSlide")
                tvSlideController.restartTvSlide()
                _state.value = MonitoringState.Running
            } else {
                Log.i(TAG, "startUpdateTimeout: State changed during timeout, aborting restart")
            }
        }
    }

    /**
     * Cancel the update timeout if it's running
     */
    private fun cancelUpdateTimeout() {
        updateTimeoutJob?.let { job ->
            if (job.isActive) {
                Log.i(TAG, "cancelUpdateTimeout: Cancelling update timeout")
                job.cancel()
            }
        }
        updateTimeoutJob = null
    }

    /**
     * Clean up resources
     */
    fun cleanup() {
        Log.i(TAG, "cleanup: Cleaning up monitoring manager")
        cancelRestartTimer()
        cancelUpdateTimeout()
    }
}
