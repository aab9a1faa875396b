package fr.selsalin.tvlauncher.feature.configuration.presentation.molecule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.configuration.domain.LauncherConfig

/**
 * Bannière de la configuration reçue : canal et version de TvSlide.
 */
@Composable
fun ConfigBanner(
    config: LauncherConfig,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            TextLabel(text = "Configuration", fontWeight = FontWeight.Bold)
            TextLabel(text = "Canal : ${config.channel}")
            TextLabel(text = "Version : ${config.versionName} (${config.versionCode})")
        }
    }
}
