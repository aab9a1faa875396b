/*
 * Maps an installation state to a status card: a spinner while installing, a check icon on success
 * and an error icon on failure, each beside a fixed message. The three cards share the same shape,
 * elevation, inner padding and row layout. They differ only in container color, leading element
 * and text color. The state is used only to pick a branch, so recomposing with a new state swaps
 * the card and reads no data from the state itself.
 */
package fr.selsalin.tvlauncher.feature.installer.presentation.molecule

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.selsalin.tvlauncher.feature.installer.domain.InstallState

/**
 * Composable reactive qui affiche une bannière selon l'état d'installation.
 *
 * - For [InstallState.InProgress] : indicateur de progression
 * - For [InstallState.Completed] : message de succès avec icône
 * - For [InstallState.Error] : message d'erreur
 * - For [InstallState.NotStarted] : no display
 */
@Composable
fun InstallBanner(
    state: InstallState,
    modifier: Modifier = Modifier,
) {
    // Only NotStarted draws nothing. Every other state draws a Card that takes the caller's modifier, so
    // the banner takes up space only while it shows something.
    when (state) {
        is InstallState.InProgress -> {
            // Neutral surfaceVariant container. The default of CardDefaults.cardColors derives the
            // card's content color from this container color.
            Card(
                modifier = modifier,
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                // The 16 dp padding sits inside the card, not around it. Vertical centering lines
                // up the 24 dp leading element with the single line of text.
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No progress value is passed, so the spinner is indeterminate. Its 24 dp size
                    // matches the icons in the other two branches, which keeps the leading slot
                    // the same width in every card.
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                    )
                    // The same 8 dp gap separates the leading element from the text in every
                    // branch.
                    Spacer(modifier = Modifier.width(8.dp))
                    // No color is set here, so the text uses the card's content color rather than
                    // an explicit on-container color as the other branches do.
                    Text(
                        text = "Installation en cours...",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        is InstallState.Completed -> {
            // The success card pairs primaryContainer with a primary icon tint and
            // onPrimaryContainer text for contrast.
            Card(
                modifier = modifier,
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unlike the spinner, the icon carries a contentDescription, so accessibility
                    // services can announce it.
                    Icon(
                        imageVector = Icons.Rounded.CheckCircle,
                        contentDescription = "Installé",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(24.dp),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Installation réussie",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }

        is InstallState.Error -> {
            // The error card uses the same layout with the error palette. Its message is fixed
            // text, so no detail of the failure reaches the screen.
            Card(
                modifier = modifier,
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Error,
                        contentDescription = "Erreur",
                        tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(24.dp),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Erreur d'installation",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
        }

        // NotStarted is matched by equality rather than with is, so it is compared as a single
        // value and not as a type.
        InstallState.NotStarted -> {
            // Aucun affichage en état NotStarted
        }
    }
}
