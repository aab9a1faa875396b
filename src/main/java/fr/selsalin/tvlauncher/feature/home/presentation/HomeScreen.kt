/*
 * Builds the launcher's home screen from five Koin-provided view models: configuration, download,
 * install, permission and monitoring. Each view model's flow is collected as Compose state, so any
 * emission recomposes the screen. Status banners are stacked above the app list, and each banner
 * appears only in certain states of its flow. A keyed effect watches the install state and the
 * per-permission list, and it calls the navigation callback when the install has completed while
 * some permission is still ungranted.
 */
package fr.selsalin.tvlauncher.feature.home.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import fr.selsalin.tvlauncher.core.logger.LoggerFactory
import fr.selsalin.tvlauncher.feature.applist.presentation.AppListComponent
import fr.selsalin.tvlauncher.feature.configuration.presentation.ConfigViewModel
import fr.selsalin.tvlauncher.feature.configuration.presentation.molecule.ConfigBanner
import fr.selsalin.tvlauncher.feature.download.domain.DownloadState
import fr.selsalin.tvlauncher.feature.download.presentation.DownloadViewModel
import fr.selsalin.tvlauncher.feature.download.presentation.molecule.DownloadBanner
import fr.selsalin.tvlauncher.feature.installer.domain.InstallState
import fr.selsalin.tvlauncher.feature.installer.presentation.InstallViewModel
import fr.selsalin.tvlauncher.feature.installer.presentation.molecule.InstallBanner
import fr.selsalin.tvlauncher.feature.monitoring.presentation.MonitoringViewModel
import fr.selsalin.tvlauncher.feature.monitoring.presentation.molecule.MonitoringBanner
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionState
import fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation.PermissionViewModel
import fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation.molecule.PermissionBanner

/**
 * The navigation callback is invoked only from the keyed effect below, never from a click.
 */
@Composable
fun HomeScreen(
    onNavigateToTvSlidePermissions: () -> Unit,
) {
    val logger = LoggerFactory.getLogger("HomeScreen")

    // koinViewModel resolves against the current ViewModelStoreOwner, so recomposition reuses
    // these instances instead of creating new ones.
    val configViewModel = koinViewModel<ConfigViewModel>()
    val downloadViewModel = koinViewModel<DownloadViewModel>()
    val installViewModel = koinViewModel<InstallViewModel>()
    val permissionViewModel = koinViewModel<PermissionViewModel>()
    val monitoringViewModel = koinViewModel<MonitoringViewModel>()

    val config by configViewModel.uiState.collectAsState()
    val downloadState by downloadViewModel.uiState.collectAsState()
    // The values, not the States: the effect below must act on the state it was keyed with.
    val installState = installViewModel.uiState.collectAsState().value
    val permissionState by permissionViewModel.uiState.collectAsState()
    val individualPermissions = permissionViewModel.individualPermissions.collectAsState().value
    val monitoringStatus by monitoringViewModel.monitoringStatus.collectAsState()


    // Keying on Unit means this runs once when HomeScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        logger.info("User is now in the HomeScreen")
    }

    // Once TvSlide is installed, open the permissions screen if any permission is still missing
    LaunchedEffect(individualPermissions, installState) {
        // The effect restarts whenever either key changes. For example, with Completed and
        // permissions [granted, ungranted] it navigates, and with all of them granted it stays. A
        // later change to the list while the state is still Completed runs the check again.
        if (installState is InstallState.Completed
            && individualPermissions.isNotEmpty()
            && individualPermissions.any { !it.isGranted }
        ) {
            logger.info("TvSlide installation completed and standard strategy detected with ungranted permissions - navigating to TvSlide permissions screen")
            onNavigateToTvSlidePermissions()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The download banner shows only while the download is in an intermediate state, and it is
        // hidden both before it starts and after it completes.
        if (downloadState !is DownloadState.NotStarted && downloadState !is DownloadState.Completed) {
            DownloadBanner(
                state = downloadState,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        // Only NotStarted hides this banner, so unlike the download banner it stays visible after
        // the install reaches Completed.
        if (installState !is InstallState.NotStarted) {
            InstallBanner(
                state = installState,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        // Shown for intermediate permission states, so it never appears together with the
        // monitoring banner, which requires Completed.
        if (permissionState !is PermissionState.NotStarted && permissionState !is PermissionState.Completed) {
            PermissionBanner(
                permissionState = permissionState,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        if (permissionState is PermissionState.Completed) {
            // Restarting from the banner goes straight to the view model. The banner only receives
            // the status to display.
            MonitoringBanner(
                status = monitoringStatus,
                onRestartClick = { monitoringViewModel.startMonitoring() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        // A null config leaves the banner out entirely.
        config?.let {
            ConfigBanner(
                config = it,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            )
        }

        // weight(1f) gives the app list whatever height remains after the banners above it, so the
        // list shrinks as more banners appear.
        AppListComponent(
            modifier = Modifier.weight(1f)
        )
    }
}
