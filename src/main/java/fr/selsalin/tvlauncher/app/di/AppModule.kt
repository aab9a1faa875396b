package fr.selsalin.tvlauncher.app.di

import fr.selsalin.tvlauncher.core.di.coreModule
import fr.selsalin.tvlauncher.feature.applist.di.appListModule
import fr.selsalin.tvlauncher.feature.configuration.di.configurationModule
import fr.selsalin.tvlauncher.feature.defaultlauncher.di.defaultLauncherModule
import fr.selsalin.tvlauncher.feature.download.di.downloadModule
import fr.selsalin.tvlauncher.feature.home.di.homeModule
import fr.selsalin.tvlauncher.feature.installer.di.installerModule
import fr.selsalin.tvlauncher.feature.launcherpermissions.di.launcherPermissionsModule
import fr.selsalin.tvlauncher.feature.monitoring.di.monitoringModule
import fr.selsalin.tvlauncher.feature.splash.di.splashModule
import fr.selsalin.tvlauncher.feature.tvslidepermissions.di.permissionModule
import org.koin.core.module.Module

/**
 * Module Koin racine de l'application.
 *
 * Assemble l'ensemble des modules fonctionnels en un graphe unifié :
 * [coreModule], [splashModule], [homeModule], [appListModule],
 * [launcherPermissionsModule], [defaultLauncherModule], [configurationModule],
 * [downloadModule], [installerModule], [permissionModule], [monitoringModule].
 */
val appModule: List<Module> = listOf(
    coreModule,
    splashModule,
    homeModule,
    appListModule,
    launcherPermissionsModule,
    defaultLauncherModule,
    configurationModule,
    downloadModule,
    installerModule,
    permissionModule,
    monitoringModule,
)
