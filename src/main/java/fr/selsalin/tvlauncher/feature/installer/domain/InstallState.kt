/*
 * Models the installation lifecycle as four states, with Error carrying the failure that ended it.
 */
package fr.selsalin.tvlauncher.feature.installer.domain

sealed class InstallState {
    data object NotStarted : InstallState()
    data object InProgress : InstallState()
    data object Completed : InstallState()
    data class Error(val exception: Throwable) : InstallState()
}
