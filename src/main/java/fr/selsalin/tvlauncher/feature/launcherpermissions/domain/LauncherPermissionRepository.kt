package fr.selsalin.tvlauncher.feature.launcherpermissions.domain

import kotlinx.coroutines.flow.Flow

/**
 * Contract for the repository that exposes launcher permission state to the rest of the app.
 *
 * This interface lives in the domain layer and describes WHAT the launcher can do - it does not
 * know HOW. Implementations sit in the data layer.
 */
interface LauncherPermissionRepository {

    /**
     * Reactive stream of all launcher permissions and their current [PermissionState].
     */
    fun observePermissions(): Flow<List<LauncherPermission>>

    /**
     * Returns a one-shot snapshot of all launcher permissions and their current state.
     */
    suspend fun getCurrentPermissions(): List<LauncherPermission>

    /**
     * Triggers a fresh permission check for all launcher permissions.
     */
    suspend fun refreshPermissions()

    /**
     * Attempts to grant [permission] through the appropriate path for the current environment.
     *
     * @param permission The permission string to request.
     * @return Outcome of the request - see [PermissionResult].
     */
    suspend fun requestPermission(permission: String): PermissionResult
}
