/*
 * Decides which screen the launcher opens on at startup and exposes that choice as a state flow
 * that starts at Idle. One call to evaluate reads the stored installer status first; a completed
 * status goes straight to the main screen. Otherwise it checks the permission list and whether
 * this app is the default launcher, waits two seconds only when one of those checks fails, then
 * publishes a navigation target. Any exception during this work routes to the permissions screen.
 */
package fr.selsalin.tvlauncher.feature.splash.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.core.preferences.InstallerStatus
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.core.preferences.StateStore
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultLauncherState
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.LauncherDefaultRepository
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermissionRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SplashViewModel(
    private val permissionRepository: LauncherPermissionRepository,
    private val homeRepository: LauncherDefaultRepository,
    private val preferencesManager: PreferencesManager,
) : ViewModel() {

    private val logger = logger()

    /**
     * Stays Idle until a running evaluation writes its single navigation target.
     */
    private val _uiState = MutableStateFlow<SplashUiState>(SplashUiState.Idle)
    val uiState: StateFlow<SplashUiState> = _uiState

    /**
     * Each call launches a separate evaluation in the view model scope; the returned Job lets the
     * caller join or cancel it.
     */
    fun evaluate(): Job = viewModelScope.launch {
        try {
            logger.info("TV Launcher starting up - evaluating next screen")
            
            // Check if TV Slide installation was completed
            val installerStateStr = preferencesManager.observeString(PreferenceKeys.Installer.STATE).first()
            // Only COMPLETED skips the checks below; any other decoded status falls through to
            // them.
            val installerState = StateStore.decodeInstallerStatus(installerStateStr)
            
            if (installerState == InstallerStatus.COMPLETED) {
                logger.debug("TV Slide installation completed - navigating directly to main screen")
                _uiState.value = SplashUiState.NavigateMain
                return@launch
            }
            
            logger.debug("TV Slide not installed yet - checking permissions and launcher status")
            
            val permissions = permissionRepository.getCurrentPermissions()
            // all() on an empty list is true, so having no permissions counts as granted.
            val permissionsOk = permissions.all { it.isGranted }
            logger.debug("Permissions status - OK: $permissionsOk (${permissions.size} total)")
            
            val defaultState = homeRepository.currentState()
            val defaultOk = defaultState == DefaultLauncherState.DEFAULT
            logger.debug("Default launcher status - OK: $defaultOk (${defaultState})")

            // Show splash animation for 2 seconds only if user needs to take action
            val needsUserAction = !permissionsOk || !defaultOk
            // Example: permissions granted but not the default launcher waits 2000 ms, then emits
            // NavigateDefaultLauncher; with both checks passing, NavigateMain is emitted with no
            // wait.
            if (needsUserAction) {
                logger.debug("User action needed - showing splash for 2 seconds")
                delay(2000)
            } else {
                logger.debug("All configured - skipping splash delay")
            }

            // Branch order sets priority, so missing permissions win over a non-default launcher.
            _uiState.value = when {
                !permissionsOk -> {
                    logger.debug("Navigating to permissions screen")
                    SplashUiState.NavigatePermissions
                }
                !defaultOk -> {
                    logger.debug("Navigating to default launcher screen")
                    SplashUiState.NavigateDefaultLauncher
                }
                else -> {
                    logger.debug("All setup complete - navigating to main screen")
                    SplashUiState.NavigateMain
                }
            }
        } catch (e: Exception) {
            logger.error("Error during splash evaluation", e)
            // Covers failures from the preference read, the decoder and both repositories.
            _uiState.value = SplashUiState.NavigatePermissions // Fallback to permissions
        }
    }
}
