package fr.selsalin.tvlauncher.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cancel button content for the exit PIN dialog, kept as a shared instance.
internal val cancelButtonLambda: @Composable (RowScope) -> Unit = {
    Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
