/*
 * Draws one app-list entry as a vertical card with a 72 dp round icon button on top and the label
 * below it, capped at two lines. Both the whole column and the icon button call onItemClick with
 * the same item. The icon that is drawn depends on the ListItem subtype.
 */
package fr.selsalin.tvlauncher.feature.applist.presentation.molecule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.selsalin.tvlauncher.design.atom.RoundIconButton
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.applist.domain.ListItem

@Composable
fun ListItemCard(
    item: ListItem,
    onItemClick: (ListItem) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clickable { onItemClick(item) },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when (item) {
            is ListItem.App -> {
                // Apps without an icon show only their label
                item.icon?.let { icon ->
                    RoundIconButton(
                        painter = icon,
                        contentDescription = item.label,
                        onClick = { onItemClick(item) },
                        size = 72.dp
                    )
                }
            }
            is ListItem.Settings -> {
                // Settings passes no painter. It draws the built-in gear vector as the button
                // content instead, at half the button size (36 of 72 dp).
                RoundIconButton(
                    painter = null,
                    contentDescription = item.label,
                    onClick = { onItemClick(item) },
                    size = 72.dp
                ) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = item.label,
                        modifier = Modifier.size(36.dp),
                        tint = Color.White
                    )
                }
            }
        }
        // The 8 dp gap and the label are drawn for every item, so an App with a null icon still
        // shows its text.
        Spacer(modifier = Modifier.height(8.dp))
        TextLabel(text = item.label, maxLines = 2)
    }
}
