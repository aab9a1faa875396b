package fr.selsalin.tvlauncher.presentation.home

import fr.selsalin.tvlauncher.domain.model.LauncherInfo

/**
 * UI state for the launcher picker opened from the exit dialog.
 */
sealed class ExitLauncherPickerState {
    /** Picker fully closed. */
    data object Hidden : ExitLauncherPickerState()

    /** Loading the list of candidate launchers. */
    data object Loading : ExitLauncherPickerState()

    /** Picker visible with the candidate launchers. */
    data class Visible(val launchers: List<LauncherInfo>) : ExitLauncherPickerState()

    /** No other launcher available on this device. */
    data object NoLauncherAvailable : ExitLauncherPickerState()
}
