/*
 * Wires the defaultlauncher feature into Koin. It builds one DefaultHomeStrategy through
 * HomeStrategyFactory from the context and Environment. It builds one repository that shares that
 * strategy, and a view model fed by that repository and the Android Application.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher.di

import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.feature.defaultlauncher.data.HomeStrategyFactory
import fr.selsalin.tvlauncher.feature.defaultlauncher.data.LauncherDefaultRepositoryImpl
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultHomeStrategy
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.LauncherDefaultRepository
import fr.selsalin.tvlauncher.feature.defaultlauncher.presentation.DefaultLauncherViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Koin module for the defaultlauncher feature.
 */

val defaultLauncherModule = module {

    // The strategy is picked once per host environment by the factory.
    single<DefaultHomeStrategy> {
        // provide() runs on the first resolution only, and every later get() reuses that strategy
        // for the whole Koin lifetime.
        HomeStrategyFactory(
            context = get(),
            environment = get<Environment>()
        ).provide()
    }

    single<LauncherDefaultRepository> {
        LauncherDefaultRepositoryImpl(
            context = get(),
            strategy = get()
        )
    }

    // This is a factory, not a single, so each injection builds a new view model while the
    // repository beneath it stays shared.
    factory {
        DefaultLauncherViewModel(
            repository = get(),
            app = androidApplication()
        )
    }
}
