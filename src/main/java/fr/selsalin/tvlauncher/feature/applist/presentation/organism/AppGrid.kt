package fr.selsalin.tvlauncher.feature.applist.presentation.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.tvlauncher.feature.applist.domain.AppInfo
import fr.selsalin.tvlauncher.feature.applist.presentation.molecule.AppCard

/**
 * Organism : la grille des applications, une [AppCard] par application, dans l'ordre reçu.
 */
@Composable
internal fun AppGrid(
    apps: List<AppInfo>,
    onLaunch: (packageName: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 120.dp),
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(apps, key = { it.packageName }) { app ->
            AppCard(app = app, onAppClick = onLaunch)
        }
    }
}
