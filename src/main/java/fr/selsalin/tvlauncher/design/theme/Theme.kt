/*
 * Wraps content in a Material3 theme with one fixed dark color scheme, built from the palette
 * constants, plus the shared typography.
 */
package fr.selsalin.tvlauncher.design.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not passed here keep darkColorScheme defaults. PrimaryVariant fills primaryContainer.
 */
private val DarkColors = darkColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    primaryContainer = PrimaryVariant,
    secondary = Secondary,
    onSecondary = OnSecondary,
    background = Background,
    onBackground = OnBackground,
    surface = Surface,
    onSurface = OnSurface,
    error = Error,
)

/** Applique le thème Material3 TV Launcher. */
@Composable
fun TvLauncherTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, typography = Typography, content = content)
}
