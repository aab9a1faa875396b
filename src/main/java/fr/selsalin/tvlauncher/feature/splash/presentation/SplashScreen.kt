package fr.selsalin.tvlauncher.feature.splash.presentation

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.selsalin.tvlauncher.R
import fr.selsalin.tvlauncher.design.atom.TextLabel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Écran d'entrée : logo et nom de l'application pendant que [SplashViewModel] choisit l'écran
 * suivant.
 */
@Composable
fun SplashScreen(
    onNavigateToPermissions: () -> Unit,
    onNavigateToDefaultLauncher: () -> Unit,
    onNavigateToHome: () -> Unit,
) {
    val viewModel: SplashViewModel = koinViewModel()
    // The value, not the State: the effect below must act on the state it was keyed with.
    val uiState = viewModel.uiState.collectAsState().value

    LaunchedEffect(Unit) {
        viewModel.evaluate()
    }

    LaunchedEffect(uiState) {
        when (uiState) {
            SplashUiState.NavigatePermissions -> onNavigateToPermissions()
            SplashUiState.NavigateDefaultLauncher -> onNavigateToDefaultLauncher()
            SplashUiState.NavigateMain -> onNavigateToHome()
            SplashUiState.Idle -> Unit
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_logo),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(128.dp),
        )
        Spacer(modifier = Modifier.height(24.dp))
        TextLabel(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}
