/*
 * Renders the launcher home area from two observed flows. The view model's home state chooses
 * between a loading indicator, the app grid or an error message, and the monitoring manager's
 * state decides whether the grid shows its pending-restart mark. The icon loader and the
 * monitoring manager come from the current Koin scope. A failed app launch shows a short toast
 * naming the app.
 */
package fr.selsalin.tvlauncher.presentation.home

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import fr.selsalin.tvlauncher.core.tvslide.MonitoringManager
import fr.selsalin.tvlauncher.core.util.AppIconLoader
import fr.selsalin.tvlauncher.domain.model.AppInfo
import fr.selsalin.tvlauncher.domain.model.MonitoringState
import fr.selsalin.tvlauncher.presentation.components.AppGrid
import fr.selsalin.tvlauncher.presentation.components.AppGridError
import fr.selsalin.tvlauncher.presentation.components.AppGridLoading
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.currentKoinScope

/**
 * Launcher home content: displays the app grid, or the loading/error states.
 */
@Composable
internal fun AppGridContent(
    viewModel: LauncherHomeViewModel = koinViewModel(),
    modifier: Modifier = Modifier,
) {
    val state by viewModel.state.collectAsState()
    val koinScope = currentKoinScope()
    // Each helper is fetched once per Koin scope, so recompositions reuse the same instances
    // instead of looking them up again.
    val appIconLoader = remember(koinScope) { koinScope.get<AppIconLoader>() }
    val monitoringManager = remember(koinScope) { koinScope.get<MonitoringManager>() }
    val monitoringState by monitoringManager.state.collectAsState()
    // Only PendingRestart counts as pending; every other monitoring state passes false to the
    // grid.
    val isMonitoringPending = monitoringState is MonitoringState.PendingRestart

    val context = LocalContext.current

    // Binding the state to a local value lets the smart cast to Success or Error expose its apps
    // or message.
    when (val currentState = state) {
        is LauncherHomeState.Loading -> {
            AppGridLoading(modifier = modifier.fillMaxSize())
        }

        is LauncherHomeState.Success -> {
            // The click lambda is remembered per loader and context, so the grid gets the same
            // callback across recompositions.
            val handleAppClick = remember(appIconLoader, context) {
                { app: AppInfo ->
                    val launched = appIconLoader.launchApp(app.packageName)
                    if (!launched) {
                        Toast.makeText(context, "Unable to launch ${app.label}", Toast.LENGTH_SHORT).show()
                    }
                    // Ending with Unit makes the lambda's type (AppInfo) -> Unit.
                    Unit
                }
            }

            AppGrid(
                apps = currentState.apps,
                onAppClick = handleAppClick,
                modifier = modifier.fillMaxSize(),
                isMonitoringPending = isMonitoringPending,
            )
        }

        is LauncherHomeState.Error -> {
            AppGridError(
                message = currentState.message,
                modifier = modifier.fillMaxSize(),
            )
        }
    }
}
