/*
 * Closed set of screen states for the permissions screen: Loading while fetching, Success carrying
 * the permission list, or Error carrying a display message.
 */
package fr.selsalin.tvlauncher.feature.launcherpermissions.presentation

import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermission

sealed class LauncherPermissionsUiState {
    object Loading : LauncherPermissionsUiState()
    data class Success(val permissions: List<LauncherPermission>) : LauncherPermissionsUiState()
    data class Error(val message: String) : LauncherPermissionsUiState()
}
