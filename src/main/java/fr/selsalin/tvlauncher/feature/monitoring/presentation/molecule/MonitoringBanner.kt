/*
 * Renders a card that shows the current monitoring status as a colored label, with a restart
 * button offered only when the status is EXTINCTION. Each status maps to a label, an accent color
 * and a restart flag. The accent color tints the label text and, at low alpha, the card
 * background.
 */
package fr.selsalin.tvlauncher.feature.monitoring.presentation.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.selsalin.tvlauncher.design.atom.PrimaryButton
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.monitoring.data.MonitoringStatus

@Composable
fun MonitoringBanner(
    status: MonitoringStatus,
    onRestartClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The when has no else branch, so a new MonitoringStatus value stops compilation here until it
    // gets a label, color and restart flag. Only EXTINCTION sets showRestart to true.
    val (label, color, showRestart) = when (status) {
        MonitoringStatus.FOREGROUND -> Triple("TvSlide actif", Color(0xFF4CAF50), false)
        MonitoringStatus.BACKGROUND -> Triple("TvSlide en arrière-plan - relancement...", Color(0xFFFF9800), false)
        MonitoringStatus.SHOULD_PAUSE_MONITORING -> Triple("Monitoring en pause", Color(0xFF2196F3), false)
        MonitoringStatus.EXTINCTION -> Triple("TvSlide arrêté", Color(0xFFF44336), true)
    }

    // The container uses the status color at 10% opacity, so the background is a faint tint of the
    // label's color.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = color.copy(alpha = 0.1f)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // SpaceBetween keeps the label at the start and pushes the button, when present, to the
        // far end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextLabel(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = color,
                fontWeight = FontWeight.Medium
            )

            // The button is composed only in the EXTINCTION state, so onRestartClick cannot fire
            // in any other status.
            if (showRestart) {
                PrimaryButton(
                    text = "Redémarrer",
                    onClick = onRestartClick
                )
            }
        }
    }
}
