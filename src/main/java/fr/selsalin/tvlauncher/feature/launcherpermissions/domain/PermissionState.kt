package fr.selsalin.tvlauncher.feature.launcherpermissions.domain

/**
 * Represents the current grant state of a single permission.
 *
 * This is a pure Kotlin enum - no android.* imports.
 */
enum class PermissionState {
    GRANTED,
    DENIED,
    /**
     * PENDING is neither granted nor requestable through the UI.
     */
    PENDING
}
