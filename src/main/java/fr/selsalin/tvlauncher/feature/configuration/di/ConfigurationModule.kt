/*
 * Registers the configuration feature with Koin: the JSON parser and the repository are
 * singletons, while the use case and view model are factories built fresh on every request.
 */
package fr.selsalin.tvlauncher.feature.configuration.di

import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.feature.configuration.data.ConfigurationRepositoryImpl
import fr.selsalin.tvlauncher.feature.configuration.data.JsonConfigParser
import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigurationRepository
import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigureLauncherUseCase
import fr.selsalin.tvlauncher.feature.configuration.presentation.ConfigViewModel
import org.koin.dsl.module

val configurationModule = module {
    single { JsonConfigParser() }
    single<ConfigurationRepository> { ConfigurationRepositoryImpl(get<PreferencesManager>()) }
    // Koin resolves both get() calls by type, passing in the shared repository binding and the
    // single parser.
    factory { ConfigureLauncherUseCase(get(), get()) }
    factory { ConfigViewModel(get()) }
}
