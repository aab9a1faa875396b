/*
 * Fixed color palette for the dark theme. GlassOverlay is white at the same alpha that
 * Glassmorphism uses by default.
 */
package fr.selsalin.tvlauncher.design.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFFC90036)
val PrimaryVariant = Color(0xFFA00028)
val Secondary = Color(0xFF1E1E1E)
val Background = Color(0xFF121212)
val Surface = Color(0xFF1A1A1A)
val OnPrimary = Color.White
val OnSecondary = Color.White
val OnBackground = Color.White
val OnSurface = Color.White
val GlassOverlay = Color.White.copy(alpha = Glassmorphism.GLASS_ALPHA)
val Error = Color(0xFFCF6679)
