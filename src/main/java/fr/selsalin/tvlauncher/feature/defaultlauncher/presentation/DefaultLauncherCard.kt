/*
 * Renders a stateless Compose card. Its title, its button label and whether the button is enabled
 * all follow the single isDefault flag. A click is passed unchanged to the caller's
 * onSetDefaultClick, so the card starts no action and keeps no state of its own.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.selsalin.tvlauncher.R
import fr.selsalin.tvlauncher.design.atom.PrimaryButton
import fr.selsalin.tvlauncher.design.atom.TextLabel

/**
 * Card displaying the default launcher state and a button to set TVLauncher as default,
 * disabled once it already is.
 */
@Composable
fun DefaultLauncherCard(
    isDefault: Boolean,
    onSetDefaultClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, and the card always adds full width and 16 dp outer
    // padding after it.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // When isDefault is false, the title and the button both show the same
            // set_as_default_launcher text. When it is true, the title shows launcher_is_default
            // and the button shows done.
            val status = if (isDefault) {
                stringResource(R.string.launcher_is_default)
            } else {
                stringResource(R.string.set_as_default_launcher)
            }
            TextLabel(
                text = status,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(16.dp))

            val buttonText = if (isDefault) {
                stringResource(R.string.done)
            } else {
                stringResource(R.string.set_as_default_launcher)
            }
            // enabled is the inverse of isDefault. Once the launcher is default, the button reads
            // done but can no longer fire onSetDefaultClick.
            PrimaryButton(
                text = buttonText,
                onClick = onSetDefaultClick,
                enabled = !isDefault
            )
        }
    }
}
