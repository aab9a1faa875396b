/*
 * Defines the permission-granting contract: two flows expose overall progress and per-permission
 * states, while suspend calls start, cancel, report progress or request one permission through the
 * UI.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.domain

import kotlinx.coroutines.flow.Flow

interface PermissionRepository {
    fun observePermissionState(): Flow<PermissionState>
    fun observeIndividualPermissions(): Flow<List<TvSlidePermission>>
    suspend fun startPermissionGrant()
    suspend fun cancelPermissionGrant()
    suspend fun reportProgress(granted: Int, total: Int)
    fun refreshPermissionStates()
    suspend fun requestPermissionThroughUI(permission: String)
}
