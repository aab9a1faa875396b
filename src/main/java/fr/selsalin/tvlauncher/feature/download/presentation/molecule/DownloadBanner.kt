package fr.selsalin.tvlauncher.feature.download.presentation.molecule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.download.domain.DownloadState

/**
 * Bannière du téléchargement de TvSlide : progression pendant InProgress, échec sur Error.
 * Les autres états n'affichent rien.
 */
@Composable
fun DownloadBanner(
    state: DownloadState,
    modifier: Modifier = Modifier,
) {
    when (state) {
        is DownloadState.InProgress -> Card(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                TextLabel(text = "Téléchargement de TvSlide : ${state.progressPercent} %")
                Spacer(modifier = Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { state.progressPercent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        is DownloadState.Error -> Card(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                TextLabel(
                    text = "Échec du téléchargement : ${state.throwable.message}",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }

        else -> Unit
    }
}
