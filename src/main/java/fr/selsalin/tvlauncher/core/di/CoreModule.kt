package fr.selsalin.tvlauncher.core.di

import android.content.Context
import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerController
import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.core.environment.EnvironmentImpl
import fr.selsalin.tvlauncher.core.network.DownloadClient
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.core.tvslide.MonitoringManager
import fr.selsalin.tvlauncher.core.tvslide.TvSlideController
import org.koin.dsl.module

/**
 * Module Koin des services partagés par les features : environnement, préférences, client de
 * téléchargement, et les contrôleurs dont [fr.selsalin.tvlauncher.core.tvslide.MonitoringReceiver]
 * a besoin.
 */
val coreModule = module {
    single { DeviceOwnerController(get<Context>()) }
    single<Environment> { EnvironmentImpl(get()) }
    single { PreferencesManager(get<Context>()) }
    single { DownloadClient.build() }
    single { TvSlideController(get<Context>()) }
    single { MonitoringManager(get(), get()) }
}
