/*
 * Exposes the launcher permission list to the UI as a StateFlow and routes grant requests to the
 * repository. loadPermissions sets the state to Loading, then fetches the list in viewModelScope
 * and publishes Success or Error. requestPermission asks the repository for one permission and
 * acts on the PermissionResult: Granted re-reads the list, RequiresUserAction starts the supplied
 * intent, and Denied or Error are only logged. Only _uiState is shared between these paths, and it
 * starts as Loading until loadPermissions or a granted request publishes a list.
 */
package fr.selsalin.tvlauncher.feature.launcherpermissions.presentation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermissionRepository
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LauncherPermissionsViewModel(
    app: Application,
    private val repository: LauncherPermissionRepository,
) : AndroidViewModel(app) {

    private val logger = logger()
    
    private val _uiState = MutableStateFlow<LauncherPermissionsUiState>(LauncherPermissionsUiState.Loading)
    val uiState: StateFlow<LauncherPermissionsUiState> = _uiState.asStateFlow()

    fun loadPermissions() {
        logger.debug("Loading permissions")
        // Set before the coroutine starts, so a reload from Success or Error shows Loading at
        // once; the coroutine overwrites it later.
        _uiState.value = LauncherPermissionsUiState.Loading
        
        viewModelScope.launch {
            try {
                val permissions = repository.getCurrentPermissions()
                _uiState.value = LauncherPermissionsUiState.Success(permissions)
                logger.info("Successfully loaded ${permissions.size} permissions")
            } catch (e: Exception) {
                logger.error("Failed to load permissions", e)
                // Any exception ends here; because the text interpolates e.message, an exception
                // without a message shows as "...: null".
                _uiState.value = LauncherPermissionsUiState.Error(
                    "Impossible de charger les permissions: ${e.message}"
                )
            }
        }
    }

    fun requestPermission(permission: String) {
        logger.info("UI: User clicked grant button for permission: $permission")
        viewModelScope.launch {
            try {
                val result = repository.requestPermission(permission)
                logger.debug("Permission request result for $permission: $result")
                
                // Denied and Error leave uiState untouched, so the screen keeps the list from the
                // last load.
                when (result) {
                    is PermissionResult.Granted -> {
                        logger.info("Permission granted automatically: $permission")
                        // Refresh permissions to update UI
                        refreshPermissions()
                    }
                    is PermissionResult.Denied -> {
                        logger.warning("Permission denied: $permission")
                    }
                    is PermissionResult.RequiresUserAction -> {
                        logger.info("Permission requires user action: $permission")
                        // Only a null intent reaches the elvis branch, which logs a warning and
                        // launches nothing.
                        result.intent?.let { intent ->
                            logger.debug("Launching settings intent: ${intent.action}")
                            // Launch system settings intent
                            launchSettingsIntent(intent)
                        } ?: logger.warning("No intent provided for RequiresUserAction")
                    }
                    is PermissionResult.Error -> {
                        logger.error("Permission request failed: $permission", result.exception)
                    }
                }
            } catch (e: Exception) {
                logger.error("Failed to request permission: $permission", e)
            }
        }
    }
    
    private fun launchSettingsIntent(intent: android.content.Intent) {
        try {
            logger.debug("Launching settings intent: ${intent.action}")
            // Started from the Application context; any exception is caught and logged, so the
            // calling coroutine keeps running.
            getApplication<Application>().startActivity(intent)
        } catch (e: Exception) {
            logger.error("Failed to launch settings intent", e)
        }
    }
    
    /**
     * Runs after a Granted result: it asks the repository to refresh, then re-reads the list. On
     * failure the previous uiState stays and no Error state is published.
     */
    private suspend fun refreshPermissions() {
        try {
            repository.refreshPermissions()
            val permissions = repository.getCurrentPermissions()
            _uiState.value = LauncherPermissionsUiState.Success(permissions)
        } catch (e: Exception) {
            logger.error("Failed to refresh permissions", e)
        }
    }
}
