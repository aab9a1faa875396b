package fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionRepository
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionState
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.StartPermissionGrantUseCase
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.TvSlidePermission

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel pour la feature de demande de permissions TV Slide.
 *
 * Expose l'état des permissions et les actions utilisateur pour interagir avec elles.
 *
 * @param permissionRepository Repository pour accéder aux permissions
 * @param startPermissionGrantUseCase Use case pour démarrer l'octroi de permissions
 */
class PermissionViewModel(
    private val permissionRepository: PermissionRepository,
    private val startPermissionGrantUseCase: StartPermissionGrantUseCase
) : ViewModel() {

    private val logger = logger()

    /**
     * État global des permissions.
     */
    val uiState: StateFlow<PermissionState> = permissionRepository.observePermissionState()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = PermissionState.NotStarted
        )

    /**
     * Liste des permissions individuelles avec leurs états.
     */
    val individualPermissions: StateFlow<List<TvSlidePermission>> = permissionRepository.observeIndividualPermissions()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Both flows above are collected only while observed, and keep running for 5 s after the last
     * collector leaves, so a short gap such as a configuration change does not restart
     * observation. Before their first emission they read NotStarted and an empty list.
     */
    init {
        logger.debug("PermissionViewModel initialized")
    }

    /**
     * Démarre le processus d'octroi de permissions.
     */
    fun startPermissionGrant() {
        // Each call launches its own coroutine, so repeated presses run concurrently.
        viewModelScope.launch {
            try {
                logger.info("User initiated permission granting")
                // A false result is only logged, so the screen learns the outcome through uiState,
                // not from this call.
                val started = startPermissionGrantUseCase.execute()
                if (!started) {
                    logger.warning("Permission granting could not be started")
                }
            } catch (e: Exception) {
                logger.error("Failed to start permission granting", e)
            }
        }
    }

    /**
     * Annule le processus d'octroi de permissions.
     */
    fun cancelPermissionGrant() {
        viewModelScope.launch {
            try {
                logger.info("User cancelled permission granting")
                permissionRepository.cancelPermissionGrant()
            } catch (e: Exception) {
                // Failures are only logged and leave uiState unchanged.
                logger.error("Failed to cancel permission granting", e)
            }
        }
    }

    /**
     * Demande manuellement une permission spécifique.
     *
     * @param permission Permission à demander
     */
    fun requestPermission(permission: String) {
        viewModelScope.launch {
            try {
                logger.info("User requested permission: $permission")
                permissionRepository.requestPermissionThroughUI(permission)
            } catch (e: Exception) {
                logger.error("Failed to request permission: $permission", e)
            }
        }
    }

    /**
     * Force un rafraîchissement de l'état des permissions.
     */
    fun refreshPermissions() {
        logger.debug("Refreshing permissions from UI")
        // This is called directly rather than in a coroutine, and updated states reach the UI only
        // through the observed flows.
        permissionRepository.refreshPermissionStates()
    }
}
