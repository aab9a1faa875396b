/*
 * Describes one permission and its state: isGranted holds only for GRANTED, and user action is
 * needed only when DENIED and requestable through the UI, so PENDING needs neither.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.domain

/**
 * Represents a single permission for TV Slide
 */
data class TvSlidePermission(
    val permission: String,
    val displayName: String,
    val description: String,
    val state: TvSlidePermissionState,
    val isRequired: Boolean = true,
    val canRequestThroughUI: Boolean = true
) {
    val isGranted: Boolean get() = state == TvSlidePermissionState.GRANTED
    fun needsUserAction(): Boolean = canRequestThroughUI && state == TvSlidePermissionState.DENIED
}
