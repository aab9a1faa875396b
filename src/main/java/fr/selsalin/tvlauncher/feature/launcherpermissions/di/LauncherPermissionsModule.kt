package fr.selsalin.tvlauncher.feature.launcherpermissions.di

import android.content.Context
import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.EnvironmentStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.LauncherPermissionRepositoryImpl
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.LauncherPermissionsStrategyFactory
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermissionRepository
import fr.selsalin.tvlauncher.feature.launcherpermissions.presentation.LauncherPermissionsViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module
import org.koin.androidx.viewmodel.dsl.viewModel

/**
 * Koin module for the launcher-permissions feature.
 *
 * Registers:
 * - [EnvironmentStrategy] as a single instance via [LauncherPermissionsStrategyFactory], built
 *   from the [Context] and the [Environment] resolved from Koin.
 * - [LauncherPermissionRepository] as the real implementation ([LauncherPermissionRepositoryImpl]).
 * - [LauncherPermissionsViewModel] (ViewModel).
 */
val launcherPermissionsModule = module {

    // Strategy - selected at injection time based on the runtime Environment.
    single<EnvironmentStrategy> {
        // Built once, on first injection: the strategy picked here stays fixed for the process
        // even if the Environment changes later.
        LauncherPermissionsStrategyFactory(
            context = get<Context>(),
            environment = get(),
        ).provide()
    }

    // Repository - backed by the selected EnvironmentStrategy.
    single<LauncherPermissionRepository> {
        // One shared repository; get() resolves the single strategy above, so all callers use the
        // same path.
        LauncherPermissionRepositoryImpl(
            context = get<Context>(),
            environmentStrategy = get(),
        )
    }

    // ViewModel - a new instance per request.
    viewModel {
        // androidApplication() and get<Context>() need an Android context registered when Koin
        // starts; otherwise resolution throws.
        LauncherPermissionsViewModel(
            app = androidApplication(),
            repository = get(),
        )
    }
}
