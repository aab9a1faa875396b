package fr.selsalin.tvlauncher.design.atom

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp

/**
 * Atom : un bouton rond qui montre [painter] ou, sans image, son [content].
 */
@Composable
fun RoundIconButton(
    painter: ImageBitmap?,
    contentDescription: String?,
    onClick: () -> Unit,
    size: Dp,
    content: @Composable () -> Unit = {},
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(size).clip(CircleShape),
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (painter != null) {
                Image(
                    bitmap = painter,
                    contentDescription = contentDescription,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                content()
            }
        }
    }
}
