/*
 * Bridges the installer domain to the UI: uiState mirrors the repository's install-state flow, and
 * startInstall and cancelInstall pass user actions on. The flow is shared while collected and for
 * 5 seconds after the last collector leaves, starting from NotStarted. When the view model is
 * created, the same start use case runs once automatically, and the use case decides whether
 * anything starts. Every action runs in viewModelScope and logs exceptions instead of rethrowing
 * them.
 */
package fr.selsalin.tvlauncher.feature.installer.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.tvlauncher.core.logger.Logger
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.installer.domain.InstallState
import fr.selsalin.tvlauncher.feature.installer.domain.InstallerRepository
import fr.selsalin.tvlauncher.feature.installer.domain.StartInstallUseCase
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for installation progress.
 */
class InstallViewModel(
    private val installerRepository: InstallerRepository,
    private val startInstallUseCase: StartInstallUseCase
) : ViewModel() {

    private val logger: Logger = logger()

    /**
     * Current installation state.
     */
    val uiState: StateFlow<InstallState> = installerRepository
        .observeInstallState()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = InstallState.NotStarted
        )

    /**
     * This block sits after uiState so that property is set up before the automatic start begins,
     * since initializers and init blocks run in declaration order.
     */
    init {
        // Check if we need to start installation
        checkForAutoInstall()
    }

    /**
     * Starts or retries installation.
     */
    fun startInstall() {
        viewModelScope.launch {
            try {
                val initiated = startInstallUseCase()
                // A false result means the use case declined, and nothing else is done here.
                if (initiated) {
                    logger.info("Installation initiated by user")
                } else {
                    logger.info("Installation skipped - already installed or conditions not met")
                }
            } catch (e: Exception) {
                logger.error("Failed to start installation", e)
            }
        }
    }

    /**
     * Cancels the current installation.
     */
    fun cancelInstall() {
        viewModelScope.launch {
            try {
                // This method does not touch uiState, so the UI sees the cancellation only if the
                // repository's flow emits it.
                installerRepository.cancelInstall()
                logger.info("Installation cancelled by user")
            } catch (e: Exception) {
                logger.error("Failed to cancel installation", e)
            }
        }
    }

    /**
     * Checks if installation should start automatically.
     */
    private fun checkForAutoInstall() {
        viewModelScope.launch {
            try {
                // Use case handles checking if install is allowed
                val initiated = startInstallUseCase()
                if (initiated) {
                    logger.info("Auto-installation initiated")
                }
            } catch (e: Exception) {
                // This is logged as a warning rather than an error, and a declined automatic start
                // is not logged at all.
                logger.warning("Auto-installation check failed", e)
            }
        }
    }
}
