package fr.selsalin.tvlauncher.feature.configuration.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigurationRepository
import fr.selsalin.tvlauncher.feature.configuration.domain.LauncherConfig
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Expose la configuration stockée, null tant qu'aucune n'a été reçue.
 */
class ConfigViewModel(
    repository: ConfigurationRepository,
) : ViewModel() {

    val uiState: StateFlow<LauncherConfig?> = repository.observeConfiguration()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null,
        )
}
