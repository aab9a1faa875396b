/*
 * Draws one permission as a fixed 56 dp row, with a status icon and the permission's display name
 * on the left and, only when needsUserAction() is true, a grant button on the right. The
 * permission's state picks an icon, a spoken description and a tint through a when expression with
 * no else, so those three states must cover every value. The button passes the permission's
 * identifier string to onGrantClick, and the row changes no state itself. Both branches of the
 * button check write a log entry each time the row recomposes.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation.molecule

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.selsalin.tvlauncher.core.logger.LoggerFactory
import fr.selsalin.tvlauncher.design.atom.IconWrapper
import fr.selsalin.tvlauncher.design.atom.PrimaryButton
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.TvSlidePermission
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.TvSlidePermissionState

/**
 * Ligne de permission avec statut et action TV-friendly
 */
@Composable
fun TvSlidePermissionRow(
    permission: TvSlidePermission,
    onGrantClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one logger across recompositions instead of fetching it again on each one.
    val logger = remember { LoggerFactory.getLogger("TvSlidePermissionRow") }
    
    // The inner row takes weight 1f, so it fills whatever width the button leaves, and
    // SpaceBetween pins the button to the end edge.
    Row(
        modifier = modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Statut et nom de la permission
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icône de statut et couleur associée
            val (statusIcon, statusText, statusColor) = when (permission.state) {
                // Granted uses a fixed green, not a theme color, so its tint stays the same under
                // any theme.
                TvSlidePermissionState.GRANTED -> Triple(
                    Icons.Default.Check, 
                    "Permission accordée", 
                    Color(0xFF4CAF50)
                )
                // Denied is the only state whose tint comes from the theme's error color.
                TvSlidePermissionState.DENIED -> Triple(
                    Icons.Default.Close, 
                    "Permission refusée", 
                    MaterialTheme.colorScheme.error
                )
                TvSlidePermissionState.PENDING -> Triple(
                    Icons.Default.Warning, 
                    "Permission en attente", 
                    Color(0xFFFF9800)
                )
            }
            
            // statusText is given as the content description, so the state can be read aloud even
            // though it is otherwise shown only as an icon.
            IconWrapper(
                icon = statusIcon,
                contentDescription = statusText,
                tint = statusColor,
                size = 20.dp,
            )
            
            Spacer(modifier = Modifier.width(12.dp))
            
            // Nom de la permission
            TextLabel(
                text = permission.displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (permission.isRequired) FontWeight.Medium else FontWeight.Normal,
            )
        }
        
        // Bouton d'action si nécessaire
        if (permission.needsUserAction()) {
            // This runs on every recomposition that shows the button, so it can repeat many times
            // for one row.
            logger.debug("Showing grant button for permission: ${permission.displayName} (${permission.permission})")
            // The click sends the permission identifier, not displayName, so the caller gets the
            // key it must act on.
            PrimaryButton(
                text = "Accorder",
                onClick = { 
                    logger.info("Grant button clicked for: ${permission.permission}")
                    onGrantClick(permission.permission)
                },
                modifier = Modifier.padding(start = 16.dp),
            )
        } else {
            // needsUserAction() is called again here only to put its result in the log message.
            logger.debug("No button for permission: ${permission.displayName} (state: ${permission.state}, needsAction: ${permission.needsUserAction()})")
        }
    }
}
