package fr.selsalin.tvlauncher.feature.launcherpermissions.domain

/**
 * Domain model representing a single permission the launcher needs.
 *
 * This class is in the domain layer - it does not depend on android.* framework classes or
 * perform any I/O. It only models what a permission is and what state it is in.
 *
 * @property permission The raw permission string identifying this entry.
 * @property displayName Short human-readable label.
 * @property description Explanation of what the launcher does with this permission.
 * @property state Current [PermissionState].
 * @property isRequired `true` if the launcher cannot function correctly without this permission.
 * @property requiresRoot `true` if this permission cannot be requested through the UI.
 */
data class LauncherPermission(
    val permission: String,
    val displayName: String,
    val description: String,
    val state: PermissionState,
    val isRequired: Boolean = true,
    val requiresRoot: Boolean = false,
) {
    /**
     * Convenience property - `true` when [state] is [PermissionState.GRANTED].
     */
    val isGranted: Boolean
        get() = state == PermissionState.GRANTED

    /**
     * Returns `true` when this permission does not require root and is currently
     * [PermissionState.DENIED], so it can be requested through the UI.
     */
    fun canRequestThroughUI(): Boolean = !requiresRoot && state == PermissionState.DENIED
}
