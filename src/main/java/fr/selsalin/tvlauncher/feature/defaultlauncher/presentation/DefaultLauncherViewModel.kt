/*
 * Tracks whether this app is the device's home launcher and lets the user try to become it. A
 * state flow holds the current answer, and refresh fills it from the repository in the view-model
 * scope. The set-default action first asks the repository to switch programmatically; on success
 * it refreshes, and on failure or exception it opens the system home settings screen. Errors are
 * logged rather than rethrown, so the state keeps its last value.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher.presentation

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.tvlauncher.core.logger.Logger
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultLauncherState
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.LauncherDefaultRepository
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.SetHomeResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Exposes [state] and two actions: refresh on demand and set this app as the default launcher, falling back to the system home-settings picker. */
class DefaultLauncherViewModel(
    app: Application,
    private val repository: LauncherDefaultRepository,
) : AndroidViewModel(app) {
    private val logger: Logger = logger()

    /**
     * Seeded as NOT_DEFAULT, so observers see that value until the first refresh completes, even
     * when the app already is the default.
     */
    private val _state = MutableStateFlow(DefaultLauncherState.NOT_DEFAULT)
    val state: StateFlow<DefaultLauncherState> = _state

    /**
     * Returns the launched Job so callers can await or cancel it.
     */
    fun refresh(): Job =
        viewModelScope.launch {
            logger.debug("Refreshing default launcher state")
            try {
                _state.value = repository.currentState()
                logger.debug("Default launcher state updated: ${_state.value}")
            } catch (e: Exception) {
                logger.error("Failed to refresh default launcher state", e)
            }
        }

    fun onSetDefaultClicked(): Job =
        viewModelScope.launch {
            logger.info("User clicked set default launcher button")
            try {
                when (repository.setSelfAsDefaultLauncher()) {
                    is SetHomeResult.Success -> {
                        logger.info("Successfully set as default launcher programmatically")
                        // Launches a separate coroutine rather than waiting for it, so this Job
                        // may complete before the new state is stored.
                        refresh()
                    }
                    is SetHomeResult.Failure -> {
                        logger.debug("Programmatic setting failed, opening home settings")
                        openHomeSettings()
                    }
                }
            } catch (e: Exception) {
                logger.error("Failed to set default launcher", e)
                // An exception from the repository takes the same fallback path as a Failure
                // result.
                openHomeSettings()
            }
        }

    private fun openHomeSettings() {
        try {
            val intent =
                Intent(Settings.ACTION_HOME_SETTINGS).apply {
                    // Needed because startActivity is called on the application context, which has
                    // no activity task of its own.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            getApplication<Application>().startActivity(intent)
            logger.debug("Opened home settings screen")
        } catch (e: Exception) {
            logger.error("Failed to open home settings", e)
        }
    }
}
