package fr.selsalin.tvlauncher.feature.defaultlauncher.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import fr.selsalin.tvlauncher.design.atom.PrimaryButton
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.isDefault
import org.koin.compose.viewmodel.koinViewModel

/**
 * Écran « définir comme launcher par défaut ». Retourne au splash dès que TV Launcher est le
 * launcher par défaut, ou quand l'utilisateur continue.
 */
@Composable
fun DefaultLauncherScreen(
    onNavigateToSplash: () -> Unit,
) {
    val viewModel: DefaultLauncherViewModel = koinViewModel()
    val state by viewModel.state.collectAsState()

    // ON_RESUME fires on entry and again when the user comes back from the home settings.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }

    LaunchedEffect(state) {
        if (state.isDefault) onNavigateToSplash()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DefaultLauncherCard(
            isDefault = state.isDefault,
            onSetDefaultClick = { viewModel.onSetDefaultClicked() },
        )
        PrimaryButton(text = "Continuer", onClick = onNavigateToSplash)
    }
}
