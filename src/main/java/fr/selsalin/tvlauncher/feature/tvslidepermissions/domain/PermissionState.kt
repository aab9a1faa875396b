/*
 * Models overall grant progress as one of four states, with InProgress carrying the granted and
 * total counts.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.domain

sealed class PermissionState {
    data object NotStarted : PermissionState()
    data class InProgress(val granted: Int, val total: Int) : PermissionState()
    data object Completed : PermissionState()
    data class Error(val exception: Throwable) : PermissionState()
}
