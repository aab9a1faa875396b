/*
 * Home screen states: loading, a loaded app list, or a failure carrying a display message.
 */
package fr.selsalin.tvlauncher.presentation.home

import fr.selsalin.tvlauncher.domain.model.AppInfo

sealed class LauncherHomeState {
    data object Loading : LauncherHomeState()
    data class Success(val apps: List<AppInfo>) : LauncherHomeState()
    data class Error(val message: String) : LauncherHomeState()
}
