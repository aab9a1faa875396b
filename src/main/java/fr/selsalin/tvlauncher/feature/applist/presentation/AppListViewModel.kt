package fr.selsalin.tvlauncher.feature.applist.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.tvlauncher.core.logger.Logger
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.applist.domain.AppInfo
import fr.selsalin.tvlauncher.feature.applist.domain.AppListRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for the Application List feature.
 *
 * Manages access to installed applications and handles launch requests.
 */
internal class AppListViewModel(
    private val repository: AppListRepository
) : ViewModel() {
    private val logger: Logger = logger()

    /**
     * StateFlow providing the list of applications.
     *
     * Falls back to an empty list if loading the applications fails.
     */
    val uiState: StateFlow<List<AppInfo>> = repository.observeApps()
        .catch { e ->
            logger.error("Error loading applications", e)
            // After this fallback emits, the source flow has ended, so the state keeps an empty
            // list instead of passing the error on to its collectors.
            emit(emptyList())
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList(),
        )

    /**
     * Launches the application identified by [packageName].
     */
    fun launch(packageName: String): Job = viewModelScope.launch {
        logger.debug("User requested to launch app: $packageName")
        try {
            // A failing launch is logged below and not rethrown, so the returned Job completes
            // normally instead of failing.
            repository.launch(packageName)
        } catch (e: Exception) {
            logger.error("Failed to launch application: $packageName", e)
        }
    }
}
