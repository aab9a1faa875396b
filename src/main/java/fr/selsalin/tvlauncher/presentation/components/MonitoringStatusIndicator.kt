/*
 * Draws a monitoring state as a small clickable colored dot, plus a floating card that repeats the
 * dot's color next to a text label. Both composables map the state to a color with the same
 * per-state choice, so the two must be edited together. The dot only reports clicks through
 * onClick; showing or hiding the popover is up to the caller, which dismisses it through
 * onDismiss.
 */
package fr.selsalin.tvlauncher.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import fr.selsalin.tvlauncher.domain.model.MonitoringState
import fr.selsalin.tvlauncher.ui.theme.border

/**
 * These three sizes, in dp, place the popover beside the dot, so changing the dot size or sidebar
 * width moves the card.
 */
private const val GAP_DP = 4
private const val INDICATOR_SIZE_DP = 16
private const val SIDEBAR_WIDTH_DP = 88

@Composable
fun MonitoringStatusIndicator(
    state: MonitoringState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Exhaustive when with no else, so a new MonitoringState subtype fails compilation here until
    // it gets a color; PendingRestart reuses the running color.
    val color = when (state) {
        is MonitoringState.Running -> MonitoringColors.running
        is MonitoringState.Paused -> MonitoringColors.paused
        is MonitoringState.WaitingUpdate -> MonitoringColors.waitingUpdate
        is MonitoringState.PendingRestart -> MonitoringColors.running
        is MonitoringState.Unknown -> MonitoringColors.unknown
        is MonitoringState.NotInstalled -> MonitoringColors.notInstalled
    }
    // Clip comes before background and clickable, so both the fill and the click ripple stay
    // inside the circle; the empty content lambda means modifiers alone draw the dot.
    Box(
        modifier = modifier
            .size(INDICATOR_SIZE_DP.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {}
}

@Composable
fun MonitoringStatusPopover(
    state: MonitoringState,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val label = when (state) {
        is MonitoringState.Running -> "Monitoring en cours"
        is MonitoringState.Paused -> "Monitoring en pause"
        is MonitoringState.WaitingUpdate -> "En attente de mise à jour"
        is MonitoringState.PendingRestart -> "Redémarrage en cours..."
        is MonitoringState.Unknown -> "État inconnu"
        is MonitoringState.NotInstalled -> "TVSlide n'est pas installé"
    }
    // Must stay in step with the dot's color mapping above so the card matches the dot.
    val indicatorColor = when (state) {
        is MonitoringState.Running -> MonitoringColors.running
        is MonitoringState.Paused -> MonitoringColors.paused
        is MonitoringState.WaitingUpdate -> MonitoringColors.waitingUpdate
        is MonitoringState.PendingRestart -> MonitoringColors.running
        is MonitoringState.Unknown -> MonitoringColors.unknown
        is MonitoringState.NotInstalled -> MonitoringColors.notInstalled
    }
    val density = LocalDensity.current
    // The x offset is 88/2 + 16/2 + 4 = 56 dp past the parent's start edge, converted to pixels by
    // density (112 px at density 2). A focusable popup takes key focus, and back presses or
    // outside clicks call onDismissRequest.
    Popup(
        alignment = Alignment.CenterStart,
        offset = IntOffset(
            x = with(density) { (SIDEBAR_WIDTH_DP / 2 + INDICATOR_SIZE_DP / 2 + GAP_DP).dp.roundToPx() },
            y = 0,
        ),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The caller's modifier styles this card inside the popup, not the popup window; padding
        // comes after border so the content sits inside the outline.
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(1.dp, border, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(indicatorColor),
                )
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
