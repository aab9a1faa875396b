/*
 * Registers the permission feature with Koin. The strategy factory and use case are built fresh on
 * each injection, while the repository is one shared TvSlidePermissionManager, so every consumer
 * observes the same permission state. Each constructor argument is resolved by type through get(),
 * so every such type must be declared in a loaded module, or resolution fails when the definition
 * is first requested.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.di

import fr.selsalin.tvlauncher.feature.tvslidepermissions.data.PermissionStrategyFactory
import fr.selsalin.tvlauncher.feature.tvslidepermissions.data.TvSlidePermissionManager
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionRepository
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.StartPermissionGrantUseCase
import fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation.PermissionViewModel
import fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation.TvSlidePermissionsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Permission module containing all permission-related dependencies
 */
val permissionModule = module {
    // Permission Strategy Factory
    factory { PermissionStrategyFactory(get(), get()) }

    // Permission Repository
    single<PermissionRepository> {
        // Bound only as PermissionRepository, so consumers must request the interface type rather
        // than the manager class.
        TvSlidePermissionManager(
            get(),
            get(),
            get(),
            get()
        )
    }

    // Use Cases
    factory {
        StartPermissionGrantUseCase(
            permissionRepository = get(),
            installerRepository = get()
        )
    }

    // ViewModels
    viewModel {
        PermissionViewModel(
            get(),
            get()
        )
    }

    viewModel {
        TvSlidePermissionsViewModel(
            get()
        )
    }
}
