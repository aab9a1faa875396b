/*
 * Lists the three states a single permission can be in.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.domain

/**
 * Individual permission state
 */
enum class TvSlidePermissionState {
    GRANTED,
    DENIED,
    PENDING
}
