package fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation.molecule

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
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionState

/**
 * Bannière de l'octroi des permissions TvSlide : progression accordées/total pendant InProgress,
 * échec sur Error. Les autres états n'affichent rien.
 */
@Composable
fun PermissionBanner(
    permissionState: PermissionState,
    modifier: Modifier = Modifier,
) {
    when (permissionState) {
        is PermissionState.InProgress -> Card(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                TextLabel(
                    text = "Permissions TvSlide : ${permissionState.granted}/${permissionState.total} accordées",
                )
                Spacer(modifier = Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = {
                        if (permissionState.total > 0) permissionState.granted.toFloat() / permissionState.total else 0f
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        is PermissionState.Error -> Card(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                TextLabel(
                    text = "Échec de l'octroi des permissions : ${permissionState.exception.message}",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }

        else -> Unit
    }
}
