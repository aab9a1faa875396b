/*
 * Builds the launcher's fixed-width left navigation rail. From top to bottom it holds a logo that
 * opens a version popover, then Home, Settings and File Explorer buttons, then a monitoring status
 * indicator and an Exit button kept at the bottom. Sidebar gets AppVersionHelper and
 * MonitoringManager from Koin and collects the manager's state, so the rail recomposes whenever
 * monitoring changes. Two local flags show or hide the popovers, while navigation is left to the
 * caller's callbacks. SidebarItem draws each square button and greys it out when it is disabled.
 */
package fr.selsalin.tvlauncher.presentation.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import compose.icons.FeatherIcons
import compose.icons.feathericons.Folder
import compose.icons.feathericons.Home
import compose.icons.feathericons.LogOut
import compose.icons.feathericons.Settings
import fr.selsalin.tvlauncher.R
import fr.selsalin.tvlauncher.core.tvslide.MonitoringManager
import fr.selsalin.tvlauncher.core.util.AppVersionHelper
import fr.selsalin.tvlauncher.domain.model.MonitoringState
import fr.selsalin.tvlauncher.ui.theme.border
import org.koin.compose.koinInject

@Composable
fun Sidebar(
    onSettingsClick: () -> Unit,
    onFileExplorerClick: () -> Unit,
    onExitClick: () -> Unit,
    onHomeClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Resolved through Koin on each composition, but only read once, inside the remember below.
    val versionHelper = koinInject<AppVersionHelper>()
    // Local UI state: it goes back to false if the Sidebar leaves composition, so a popover never
    // reopens by itself.
    var showVersionDialog by remember { mutableStateOf(false) }
    // Remembered so the version name is looked up once, not on every recomposition caused by
    // monitoring state changes.
    val versionName = remember { versionHelper.getVersionName() }

    // Monitoring status
    val monitoringManager = koinInject<MonitoringManager>()
    // Collecting the flow as state makes every new MonitoringState trigger a recomposition of the
    // indicator, the popover and the enabled flags below.
    val monitoringState by monitoringManager.state.collectAsState()
    var showMonitoringDialog by remember { mutableStateOf(false) }
    // Recomputed on each recomposition. Any state other than PendingRestart leaves Settings and
    // File Explorer enabled.
    val monitoringPendingRestart = monitoringState is MonitoringState.PendingRestart

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(88.dp)
                .background(MaterialTheme.colorScheme.surface)
                .drawBehind {
                    // Draws a 1dp divider along the right edge of the 88dp column, from top to
                    // bottom. Because it uses drawBehind, the divider stays under the column's
                    // content.
                    drawLine(
                        color = border,
                        start = Offset(size.width, 0f),
                        end = Offset(size.width, size.height),
                        strokeWidth = 1.dp.toPx()
                    )
                }
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // App icon opens popover
            Box(contentAlignment = Alignment.TopStart) {
                Image(
                    painter = painterResource(id = R.drawable.ic_logo),
                    contentDescription = "TV Launcher Logo",
                    modifier = Modifier
                        .size(48.dp)
                        .clickable { showVersionDialog = true }
                )
                
                // The popover is composed in the same Box as the logo, so it appears next to it.
                // Its onDismiss clears the flag that opened it.
                if (showVersionDialog) {
                    VersionPopover(
                        versionName = versionName,
                        onDismiss = { showVersionDialog = false }
                    )
                }
            }

            // Fixed gap separating the logo from the navigation buttons.
            Spacer(modifier = Modifier.height(32.dp))

            // Home button
            SidebarItem(
                icon = FeatherIcons.Home,
                contentDescription = "Home",
                onClick = onHomeClick
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Settings (grisé pendant PendingRestart)
            SidebarItem(
                icon = FeatherIcons.Settings,
                contentDescription = "Settings",
                onClick = onSettingsClick,
                enabled = !monitoringPendingRestart
            )

            Spacer(modifier = Modifier.height(16.dp))

            // File Explorer (grisé pendant PendingRestart)
            SidebarItem(
                icon = FeatherIcons.Folder,
                contentDescription = "File Explorer",
                onClick = onFileExplorerClick,
                enabled = !monitoringPendingRestart
            )

            // The weighted spacer takes up all leftover height in the column. This pushes the
            // status indicator and Exit to the bottom, however tall the screen is.
            Spacer(modifier = Modifier.weight(1f))

            // Monitoring status indicator
            Box(contentAlignment = Alignment.TopStart) {
                MonitoringStatusIndicator(
                    state = monitoringState,
                    onClick = { showMonitoringDialog = true }
                )

                // The popover gets the live monitoringState rather than a snapshot, so its content
                // follows state changes while it is open.
                if (showMonitoringDialog) {
                    MonitoringStatusPopover(
                        state = monitoringState,
                        onDismiss = { showMonitoringDialog = false }
                    )
                }
            }

            // Keeps the same 16dp spacing used between the upper buttons.
            Spacer(modifier = Modifier.height(16.dp))

            // Exit avec icône LogOut
            SidebarItem(
                icon = FeatherIcons.LogOut,
                contentDescription = "Exit",
                onClick = onExitClick
            )
        }
    }
}

/**
 * Renders one 56dp rounded tile with a centred 24dp icon. With enabled false, clicks are ignored,
 * and both the background and the icon tint drop to 40% alpha.
 */
@Composable
private fun SidebarItem(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // clip comes before background and clickable, so the fill and the click feedback both follow
    // the 12dp rounded shape instead of a square.
    Box(
        modifier = modifier
            .size(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // contentDescription is passed on to the icon, so each tile keeps an accessible label even
        // when it is disabled.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
        )
    }
}
