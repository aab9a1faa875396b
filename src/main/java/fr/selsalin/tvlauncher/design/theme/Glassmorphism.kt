package fr.selsalin.tvlauncher.design.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Paramètres de style glassmorphism. */
object Glassmorphism {
    /**
     * Fill opacity of 0.06, i.e. a 6% tint over the backdrop.
     */
    const val GLASS_ALPHA = 0.06f
    val DEFAULT_BLUR = 30.dp
    val DEFAULT_RADIUS = 8.dp
}

/** Applique un style glass (blur + translucide). */
@Composable
fun Modifier.glassmorphism(
    alpha: Float = Glassmorphism.GLASS_ALPHA,
    blur: Dp = Glassmorphism.DEFAULT_BLUR,
    radius: Dp = Glassmorphism.DEFAULT_RADIUS,
    color: Color = Color.White,
): Modifier = clip(RoundedCornerShape(radius))
    .drawWithCache {
        // Only the translucent layer is blurred: the node's content and children stay sharp.
        val glass = obtainGraphicsLayer().apply {
            renderEffect = BlurEffect(blur.toPx(), blur.toPx())
            record { drawRect(color.copy(alpha = alpha)) }
        }
        onDrawWithContent { drawLayer(glass); drawContent() }
    }

/** Modificateur simple pour une carte en glassmorphism. */
@Composable
fun Modifier.glassCard(radius: Dp = Glassmorphism.DEFAULT_RADIUS): Modifier {
    // Read from the surrounding MaterialTheme, so the card tint follows whichever colorScheme is
    // active.
    val surface = MaterialTheme.colorScheme.surface
    return glassmorphism(radius = radius, color = surface)
}
