/*
 * Models device owner status as unknown, inactive, or active with four setup flags.
 */
package fr.selsalin.tvlauncher.domain.model

sealed class DeviceOwnerState {
    data object Unknown : DeviceOwnerState()
    data object Inactive : DeviceOwnerState()
    /**
     * Only the active state carries these flags.
     */
    data class Active(
        val isDefaultLauncherSet: Boolean,
        val isStoragePermissionGranted: Boolean,
        val isKioskModeConfigured: Boolean,
        val isStatusBarDisabled: Boolean
    ) : DeviceOwnerState()
}
