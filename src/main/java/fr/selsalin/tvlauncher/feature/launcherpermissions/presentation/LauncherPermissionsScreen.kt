package fr.selsalin.tvlauncher.feature.launcherpermissions.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import fr.selsalin.tvlauncher.design.atom.PrimaryButton
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.EnvironmentStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.presentation.molecule.PermissionRow
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Écran des permissions du launcher : une ligne par permission, avec son état et, si elle peut
 * être demandée, un bouton d'octroi.
 */
@Composable
fun LauncherPermissionsScreen(
    onNavigateToSplash: () -> Unit,
) {
    val viewModel: LauncherPermissionsViewModel = koinViewModel()
    val environmentStrategy: EnvironmentStrategy = koinInject()
    val uiState by viewModel.uiState.collectAsState()

    // ON_RESUME fires on entry and again when the user comes back from a settings screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.loadPermissions()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TextLabel(
            text = "Permissions du launcher",
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))

        when (val state = uiState) {
            is LauncherPermissionsUiState.Loading -> CircularProgressIndicator()
            is LauncherPermissionsUiState.Success -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                items(state.permissions, key = { it.permission }) { permission ->
                    PermissionRow(
                        permission = permission,
                        environmentStrategy = environmentStrategy,
                        onGrantClick = viewModel::requestPermission,
                    )
                }
            }
            is LauncherPermissionsUiState.Error -> TextLabel(
                text = state.message,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        PrimaryButton(text = "Continuer", onClick = onNavigateToSplash)
    }
}
