package fr.selsalin.tvlauncher.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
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
import fr.selsalin.tvlauncher.ui.theme.border

/**
 * Space in dp between the logo's right edge and the popover's start.
 */
private const val GAP_DP = 4

/** Width of the sidebar. */
private const val SIDEBAR_WIDTH_DP = 88

/** Size of the logo in the sidebar. */
private const val LOGO_SIZE_DP = 48

/**
 * Small popover anchored to the right of the sidebar's logo, showing the
 * app version.
 *
 * Rendered in a [Popup] window so it overlays the content area without
 * pushing/reflowing anything.
 *
 * The horizontal offset is half the sidebar width plus half the logo size
 * plus [GAP_DP], so the popover starts just past the logo's right edge.
 */
@Composable
fun VersionPopover(
    versionName: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // 88 / 2 + 48 / 2 + 4 = 44 + 24 + 4 = 72 dp, rounded to whole pixels because IntOffset takes
    // pixels.
    val offsetX =
        density.run { (SIDEBAR_WIDTH_DP / 2 + LOGO_SIZE_DP / 2 + GAP_DP).dp.roundToPx() }

    // CenterStart keeps the popover vertically centred; the offset only shifts it right. Being
    // focusable lets it take key focus, so Back dismisses it through onDismiss.
    Popup(
        alignment = Alignment.CenterStart,
        offset = IntOffset(offsetX, 0),
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        // Clip comes before background so the fill follows the rounded corners. The border reuses
        // the same 12 dp shape. Padding comes last so it sits inside the border.
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(1.dp, border, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Version $versionName",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
