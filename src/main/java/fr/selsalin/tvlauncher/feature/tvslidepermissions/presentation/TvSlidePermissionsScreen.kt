package fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation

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
import fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation.molecule.TvSlidePermissionRow
import org.koin.compose.viewmodel.koinViewModel

/**
 * Écran des permissions TvSlide : une ligne par permission, avec un bouton qui ouvre la page de
 * réglages de TvSlide pour celles à accorder.
 */
@Composable
fun TvSlidePermissionsScreen(
    onBackClick: () -> Unit,
) {
    val viewModel: TvSlidePermissionsViewModel = koinViewModel()
    val uiState by viewModel.uiState.collectAsState()

    // ON_RESUME fires on entry and again when the user comes back from TvSlide's settings page.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refreshPermissions()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TextLabel(
            text = "Permissions TvSlide",
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))

        when (val state = uiState) {
            is TvSlidePermissionsUiState.Loading -> CircularProgressIndicator()
            is TvSlidePermissionsUiState.Success -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                items(state.permissions, key = { it.permission }) { permission ->
                    TvSlidePermissionRow(
                        permission = permission,
                        onGrantClick = viewModel::requestPermission,
                    )
                }
            }
            is TvSlidePermissionsUiState.Error -> TextLabel(
                text = state.message,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        PrimaryButton(text = "Retour", onClick = onBackClick)
    }
}
