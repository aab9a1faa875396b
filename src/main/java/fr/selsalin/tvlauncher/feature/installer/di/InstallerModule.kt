/*
 * Registers the installer feature in Koin so the view model gets an InstallerRepository and a
 * StartInstallUseCase that both resolve to one shared installer.
 */
package fr.selsalin.tvlauncher.feature.installer.di

import android.content.Context
import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.feature.download.domain.DownloadRepository
import fr.selsalin.tvlauncher.feature.installer.data.InstallerStrategyFactory
import fr.selsalin.tvlauncher.feature.installer.data.TvSlideInstaller
import fr.selsalin.tvlauncher.feature.installer.domain.InstallerRepository
import fr.selsalin.tvlauncher.feature.installer.domain.StartInstallUseCase
import fr.selsalin.tvlauncher.feature.installer.presentation.InstallViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val installerModule = module {
    // factory builds a new InstallerStrategyFactory on each get, using the Context and Environment
    // Koin provides.
    factory { InstallerStrategyFactory(get<Context>(), get<Environment>()) }
    // Because this is a single, every InstallerRepository request returns the same
    // TvSlideInstaller, so the use case and the view model act on one installer state.
    single<InstallerRepository> {
        TvSlideInstaller(
            get<Context>(),
            get<DownloadRepository>(),
            get<InstallerStrategyFactory>(),
            get<PreferencesManager>()
        )
    }
    factory { StartInstallUseCase(get<InstallerRepository>(), get<DownloadRepository>()) }
    viewModel { InstallViewModel(get<InstallerRepository>(), get<StartInstallUseCase>()) }
}
