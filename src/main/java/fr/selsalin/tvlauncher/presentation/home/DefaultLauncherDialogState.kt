package fr.selsalin.tvlauncher.presentation.home

/**
 * UI state for the "Set as default launcher" dialog.
 */
sealed class DefaultLauncherDialogState {
    /** Dialog not shown. */
    data object Hidden : DefaultLauncherDialogState()

    /** Dialog shown. */
    data object Visible : DefaultLauncherDialogState()
}
