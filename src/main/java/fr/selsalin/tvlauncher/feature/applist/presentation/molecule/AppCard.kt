package fr.selsalin.tvlauncher.feature.applist.presentation.molecule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.tvlauncher.design.atom.RoundIconButton
import fr.selsalin.tvlauncher.design.atom.TextLabel
import fr.selsalin.tvlauncher.feature.applist.domain.AppInfo

/**
 * Composite component representing a single application.
 * Displays the application icon and its label below.
 *
 * @param app The application metadata to display.
 * @param onAppClick Triggered when the user selects the application.
 * @param modifier Optional modifier for the composite container.
 */
@Composable
internal fun AppCard(
    app: AppInfo,
    onAppClick: (packageName: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card and the icon button both call onAppClick with the same package name, so
    // either one launches the same app.
    Column(
        modifier = modifier.clickable {
            onAppClick(app.packageName)
        },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the icon's content description.
        RoundIconButton(
            painter = app.icon,
            contentDescription = app.label,
            onClick = { onAppClick(app.packageName) },
            size = 72.dp,
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Labels are capped at two lines to keep long names from growing the card.
        TextLabel(text = app.label, maxLines = 2)
    }
}
