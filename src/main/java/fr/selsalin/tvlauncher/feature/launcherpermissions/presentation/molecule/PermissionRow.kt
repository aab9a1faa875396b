/*
 * Renders one launcher permission as a single row: a state icon, the permission's display name
 * and, when allowed, a grant button. All the displayed data comes from the LauncherPermission
 * passed in. Whether the button appears depends on canRequestThroughUI with the given
 * EnvironmentStrategy. A click only forwards the permission identifier to onGrantClick, so the
 * caller performs the actual request.
 */
package fr.selsalin.tvlauncher.feature.launcherpermissions.presentation.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.selsalin.tvlauncher.R
import fr.selsalin.tvlauncher.core.logger.LoggerFactory
import fr.selsalin.tvlauncher.design.atom.IconWrapper
import fr.selsalin.tvlauncher.design.atom.PrimaryButton
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.EnvironmentStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.canRequestThroughUI
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermission
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionState

// Molecule : "Une ligne de permission." (Nom de la permission | Statut).
// Reçoit les données et les affiche.
// Ne contient ni appel ADB, ni navigation.
@Composable
fun PermissionRow(
    permission: LauncherPermission,
    environmentStrategy: EnvironmentStrategy,
    onGrantClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // remember keeps one logger instance per call site across recompositions instead of fetching
    // it again on each redraw.
    val logger = remember { LoggerFactory.getLogger("PermissionRow") }
    
    // The fixed 56dp height keeps every row the same size, and SpaceBetween pushes the optional
    // button to the trailing edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the icon and label all the width left over after the button is
        // measured, so a long name cannot squeeze the button.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // These three when expressions have no else branch, so any new PermissionState value
            // must be handled in each of them.
            val icon = when (permission.state) {
                PermissionState.GRANTED -> Icons.Default.Check
                PermissionState.DENIED -> Icons.Default.Close
                PermissionState.PENDING -> Icons.Default.Warning
            }
            
            // The text becomes the icon's contentDescription, so the state is also exposed to
            // accessibility services and not only through icon and colour.
            val description = when (permission.state) {
                PermissionState.GRANTED -> stringResource(id = R.string.permission_granted)
                PermissionState.DENIED -> stringResource(id = R.string.permission_denied)
                PermissionState.PENDING -> "En attente"
            }
            
            val iconTint = when (permission.state) {
                PermissionState.GRANTED -> androidx.compose.ui.graphics.Color(0xFF4CAF50)
                PermissionState.DENIED -> MaterialTheme.colorScheme.error
                PermissionState.PENDING -> androidx.compose.ui.graphics.Color(0xFFFF9800)
            }
            
            IconWrapper(
                icon = icon,
                contentDescription = description,
                size = 20.dp,
                tint = iconTint
            )
            
            Spacer(modifier = Modifier.width(12.dp))
            
            // Required permissions get a medium font weight, which sets them apart from optional
            // ones at the same text size.
            TextLabel(
                text = permission.displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (permission.isRequired) FontWeight.Medium else FontWeight.Normal
            )
        }
        
        // Afficher le bouton si la permission peut être demandée via l'interface
        if (permission.canRequestThroughUI(environmentStrategy)) {
            // This debug line runs on every recomposition that shows the button, not only the
            // first time it appears.
            logger.debug("Showing grant button for permission: ${permission.displayName} (${permission.permission})")
            val buttonText = stringResource(id = R.string.grant_permission)
            // Keyed on logger, permission and onGrantClick, the lambda is rebuilt only when one of
            // them changes. It passes permission.permission, the identifier rather than the
            // display name, to the callback.
            val onClick = remember(logger, permission, onGrantClick) {
                {
                    logger.info("Grant button clicked for: ${permission.permission}")
                    onGrantClick(permission.permission)
                }
            }
            
            PrimaryButton(
                text = buttonText,
                onClick = onClick,
                modifier = Modifier.padding(start = 16.dp)
            )
        } else {
            // canRequestThroughUI is evaluated a second time here only to include its result in
            // the log message.
            logger.debug("No button for permission: ${permission.displayName} (state: ${permission.state}, canRequest: ${permission.canRequestThroughUI(environmentStrategy)})")
        }
    }
}
