package fr.selsalin.tvlauncher.feature.splash.presentation

/**
 * Idle until [SplashViewModel.evaluate] picks the next screen.
 */
sealed class SplashUiState {
    data object Idle : SplashUiState()
    data object NavigatePermissions : SplashUiState()
    data object NavigateDefaultLauncher : SplashUiState()
    data object NavigateMain : SplashUiState()
}
