package fr.selsalin.tvlauncher.design.theme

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
