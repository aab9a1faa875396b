/*
 * Turns the repository's stream of individual permissions into a screen state that starts as
 * Loading, becomes Success on each emitted list, and becomes Error if the stream or a permission
 * request throws. Collection starts in init and runs in viewModelScope; requestPermission and
 * refreshPermissions only forward user actions to the repository.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel pour l'écran des permissions TV Slide.
 * Gère l'état de l'UI et les interactions utilisateur.
 */
class TvSlidePermissionsViewModel(
    private val permissionRepository: PermissionRepository
) : ViewModel() {

    private val logger = logger()

    /**
     * Only this class writes the state; the screen sees the read-only view below.
     */
    private val _uiState = MutableStateFlow<TvSlidePermissionsUiState>(TvSlidePermissionsUiState.Loading)
    val uiState = _uiState.asStateFlow()

    init {
        logger.debug("TvSlidePermissionsViewModel initialized")
        observePermissions()
    }

    private fun observePermissions() {
        viewModelScope.launch {
            try {
                permissionRepository.observeIndividualPermissions()
                    .collect { permissions ->
                        logger.debug("Received ${permissions.size} permissions from repository")

                        // Both branches give Success, so an empty list shows as Success with no
                        // permissions, not Loading.
                        if (permissions.isNotEmpty()) {
                            _uiState.value = TvSlidePermissionsUiState.Success(permissions = permissions)
                        } else {
                            _uiState.value = TvSlidePermissionsUiState.Success(permissions = emptyList())
                        }
                    }
            } catch (e: Exception) {
                logger.error("Failed to observe permissions", e)
                // The collect loop has ended here, so no later list replaces this Error.
                _uiState.value = TvSlidePermissionsUiState.Error(
                    message = e.message ?: "Erreur inconnue"
                )
            }
        }
    }

    fun requestPermission(permission: String) {
        viewModelScope.launch {
            try {
                logger.info("User requested permission: $permission")
                permissionRepository.requestPermissionThroughUI(permission)
            } catch (e: Exception) {
                logger.error("Failed to request permission: $permission", e)
                // This hides the list, but the still-running collection overwrites it with Success
                // on its next emission.
                _uiState.value = TvSlidePermissionsUiState.Error(
                    message = "Impossible de demander la permission: ${e.message}"
                )
            }
        }
    }

    fun refreshPermissions() {
        logger.debug("Refreshing permissions from UI")
        // Runs synchronously on the caller's thread and, unlike the other actions, catches no
        // exception.
        permissionRepository.refreshPermissionStates()
    }
}
