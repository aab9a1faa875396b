package fr.selsalin.tvlauncher.presentation.home

/**
 * UI state for the "Exit launcher" dialog.
 */
sealed class ExitDialogState {
    /** No active dialog. */
    data object Hidden : ExitDialogState()

    /** Dialog shown. */
    data object Visible : ExitDialogState()

    /** Dialog shown with an error. */
    data object Error : ExitDialogState()
}
