package fr.selsalin.tvlauncher.feature.download.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.tvlauncher.core.logger.Logger
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigurationRepository
import fr.selsalin.tvlauncher.feature.download.domain.DownloadRepository
import fr.selsalin.tvlauncher.feature.download.domain.DownloadState
import fr.selsalin.tvlauncher.feature.download.domain.StartDownloadUseCase
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for the Download screen.
 * 
 * This ViewModel:
 * - Observes download state and exposes it to the UI
 * - Checks configuration on startup to auto-start download if needed
 * - Provides actions for user interaction (start/cancel)
 * 
 * The DownloadViewModel also monitors configuration changes and starts
 * downloads when a new configuration is detected.
 * 
 * @property downloadRepository Repository for download state and operations
 * @property startDownloadUseCase Use case to initiate downloads
 * @property configurationRepository Repository for configuration
 */
class DownloadViewModel(
    private val downloadRepository: DownloadRepository,
    private val startDownloadUseCase: StartDownloadUseCase,
    private val configurationRepository: ConfigurationRepository
) : ViewModel() {
    
    /**
     * Declared before uiState and init because Kotlin runs property initializers and init blocks
     * in declaration order; placed after init, logger would still be null when init logs.
     */
    private val logger: Logger = logger()
    
    /**
     * UI state exposed as StateFlow.
     * 
     * The UI collects this state and reacts to changes.
     */
    val uiState: StateFlow<DownloadState> = downloadRepository
        .observeDownloadState()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = DownloadState.NotStarted
        )
    
    /**
     * Both calls only launch coroutines, so the config observer and the startup check can each
     * call startDownloadUseCase for the same configuration.
     */
    init {
        logger.debug("[Download] DownloadViewModel initialized")
        
        // Observe configuration changes so config updates can trigger downloads
        observeConfigurationChanges()
        
        // Also check on startup if a config already exists
        checkForAutoDownload()
    }
    
    /**
     * Starts the download of the APK on user request.
     */
    fun startDownload() {
        viewModelScope.launch {
            // viewModelScope does not catch exceptions; without this try, a failure would reach
            // the default handler and crash the app.
            try {
                val started = startDownloadUseCase.invoke()
                if (started) {
                    logger.info("Download initiated by user")
                } else {
                    logger.info("Download skipped - already exists or no configuration")
                }
            } catch (e: Exception) {
                logger.error("Failed to start download", e)
            }
        }
    }
    
    /**
     * Cancels the ongoing download on user request.
     */
    fun cancelDownload() {
        viewModelScope.launch {
            try {
                downloadRepository.cancelDownload()
                logger.info("Download cancelled by user")
            } catch (e: Exception) {
                logger.error("Failed to cancel download", e)
            }
        }
    }
    
    /**
     * Observes configuration changes and starts download when a new config is detected,
     * unless a download is already in progress or completed.
     */
    private fun observeConfigurationChanges() {
        logger.debug("[Download] Starting configuration observation")
        
        viewModelScope.launch {
            // This collector runs for the whole ViewModel lifetime and stops only when
            // viewModelScope is cleared.
            configurationRepository
                .observe()
                .filterNotNull()
                .distinctUntilChanged() // Only trigger on actual config changes
                .collect { newConfig ->
                    logger.info(
                        "[Download] Configuration detected - channel=${newConfig.channel}, " +
                        "version=${newConfig.versionCode}"
                    )
                    
                    // Check if download is already in progress or completed
                    val currentState = uiState.value
                    // uiState follows the repository only while it has a subscriber, and for 5 s
                    // after the last one leaves. Before any subscriber it holds the initial
                    // NotStarted, so these guards let the use case run.
                    if (currentState is DownloadState.InProgress) {
                        logger.info("[Download] Download already in progress, skipping")
                        // This skips only the current emission; later configurations are still
                        // collected.
                        return@collect
                    }
                    if (currentState is DownloadState.Completed) {
                        logger.info("[Download] Download already completed, skipping")
                        return@collect
                    }
                    
                    // Start the download
                    logger.info("[Download] Triggered by config update")
                    // The catch is needed here because an exception escaping collect would end the
                    // collection. Later configuration changes would then be ignored.
                    try {
                        val started = startDownloadUseCase.invoke()
                        if (started) {
                            logger.info("[Download] Auto-download initiated from config update")
                        } else {
                            logger.info("[Download] Auto-download skipped - file already exists")
                        }
                    } catch (e: Exception) {
                        logger.error("[Download] Failed to start download from config update", e)
                    }
                }
        }
    }
    
    /**
     * Checks if download should start automatically on screen entry.
     * 
     * This is called once when the ViewModel is created.
     */
    private fun checkForAutoDownload() {
        // This runs once per ViewModel instance. A failure is logged only as a warning, and
        // nothing retries it.
        viewModelScope.launch {
            try {
                val started = startDownloadUseCase.invoke()
                if (started) {
                    logger.info("Auto-download initiated")
                }
            } catch (e: Exception) {
                logger.warning("Auto-download check failed", e)
            }
        }
    }
}
