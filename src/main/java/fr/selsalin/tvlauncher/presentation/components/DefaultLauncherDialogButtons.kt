package fr.selsalin.tvlauncher.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents for the default launcher dialog, kept as shared instances.
internal val laterButtonLambda: @Composable (RowScope) -> Unit = {
    Text("Later", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * With no color given, the text takes the enclosing content color, unlike the muted Later label.
 */
internal val setDefaultButtonLambda: @Composable (RowScope) -> Unit = {
    Text("Set Default")
}
