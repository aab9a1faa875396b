package fr.selsalin.tvlauncher.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Close button content for the exit launcher picker, kept as a shared instance.
internal val closeButtonLambda: @Composable (RowScope) -> Unit = {
    Text("Fermer")
}
