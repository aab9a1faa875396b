package fr.selsalin.tvlauncher.feature.applist.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.applist.domain.AppInfo
import fr.selsalin.tvlauncher.feature.applist.presentation.organism.AppGrid
import org.koin.compose.viewmodel.koinViewModel

/**
 * Point d'entrée Compose de la feature App List.
 *
 * Injecte le [AppListViewModel] et s'abonne à `uiState` pour alimenter la
 * grille d'applications.
 *
 * Le lancement effectif est délégué via le callback [onLaunch] si fourni, sinon au
 * [AppListViewModel.launch] local.
 */
@Composable
fun AppListComponent(
    modifier: Modifier = Modifier,
    onLaunch: ((String) -> Unit)? = null,
) {
    val viewModel: AppListViewModel = koinViewModel()
    val apps by viewModel.uiState.collectAsState()
    // remember keyed on viewModel keeps one fallback lambda across recompositions. When onLaunch
    // is given, the ViewModel's launch is never called.
    val launch: (String) -> Unit = onLaunch ?: remember(viewModel) {
        { packageName -> viewModel.launch(packageName) }
    }

    AppListContent(apps = apps, onLaunch = launch, modifier = modifier)
}

@Composable
private fun AppListContent(
    apps: List<AppInfo>,
    onLaunch: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list looks the same as one not yet loaded, so a device with no launchable apps also
    // keeps showing this text.
    if (apps.isEmpty()) {
        // Placeholder affiché tant que la liste est vide.
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            TextLabel(
                text = "Chargement des applications…",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
        // The modifier goes to either the placeholder or the grid, never both.
        return
    }

    AppGrid(
        apps = apps,
        onLaunch = onLaunch,
        modifier = modifier,
    )
}
