/*
 * Declares the Koin dependency graph for the launcher. Repositories and the device-owner and TV
 * slide controllers are singletons shared app-wide, while use cases, navigators, utilities and
 * view models are factories rebuilt on every lookup. Each get() argument is resolved by type when
 * the instance is requested, so a definition may depend on one declared in another module as long
 * as both are loaded together through appModules. Every definition that calls androidContext()
 * needs Koin to have been started with an Android context.
 */
package fr.selsalin.tvlauncher.di

import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerController
import fr.selsalin.tvlauncher.core.navigation.FileExplorerNavigator
import fr.selsalin.tvlauncher.core.navigation.SettingsNavigator
import fr.selsalin.tvlauncher.core.tvslide.MonitoringManager
import fr.selsalin.tvlauncher.core.tvslide.TvSlideController
import fr.selsalin.tvlauncher.core.util.AppIconLoader
import fr.selsalin.tvlauncher.core.util.AppVersionHelper
import fr.selsalin.tvlauncher.core.util.DefaultLauncherHelper
import fr.selsalin.tvlauncher.core.util.LauncherSwitcher
import fr.selsalin.tvlauncher.core.util.StoragePermissionHelper
import fr.selsalin.tvlauncher.data.repository.AppsRepositoryImpl
import fr.selsalin.tvlauncher.data.repository.FileSystemRepositoryImpl
import fr.selsalin.tvlauncher.data.repository.LaunchersRepositoryImpl
import fr.selsalin.tvlauncher.domain.repository.AppsRepository
import fr.selsalin.tvlauncher.domain.repository.FileSystemRepository
import fr.selsalin.tvlauncher.domain.repository.LaunchersRepository
import fr.selsalin.tvlauncher.domain.usecase.ConfigureKioskPackagesUseCase
import fr.selsalin.tvlauncher.domain.usecase.GetAvailableLaunchersUseCase
import fr.selsalin.tvlauncher.domain.usecase.GetLaunchableAppsUseCase
import fr.selsalin.tvlauncher.domain.usecase.GetStorageRootsUseCase
import fr.selsalin.tvlauncher.domain.usecase.IsDefaultLauncherUseCase
import fr.selsalin.tvlauncher.domain.usecase.IsDeviceOwnerUseCase
import fr.selsalin.tvlauncher.domain.usecase.IsTextFileUseCase
import fr.selsalin.tvlauncher.domain.usecase.ListDirectoryUseCase
import fr.selsalin.tvlauncher.domain.usecase.ReadTextFileUseCase
import fr.selsalin.tvlauncher.domain.usecase.ValidateExitCodeUseCase
import fr.selsalin.tvlauncher.domain.usecase.WriteTextFileUseCase
import fr.selsalin.tvlauncher.presentation.fileexplorer.FileExplorerViewModel
import fr.selsalin.tvlauncher.presentation.home.LauncherHomeViewModel
import fr.selsalin.tvlauncher.presentation.texteditor.TextEditorViewModel

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

// ─── Data ────────────────────────────────────────────────────

val repositoryModule = module {
    // Each implementation is bound to its domain interface, so consumers ask for the interface
    // type and all receive one shared instance per Koin container.
    single<AppsRepository> { AppsRepositoryImpl(androidContext()) }
    single<FileSystemRepository> { FileSystemRepositoryImpl() }
    single<LaunchersRepository> { LaunchersRepositoryImpl(androidContext()) }
}

// ─── Domain ───────────────────────────────────────────────────

val useCaseModule = module {
    // Each get() here resolves the repository interface that the use case constructor expects, so
    // every use case shares the singleton repositories above.
    factory { GetLaunchableAppsUseCase(get()) }
    factory { IsDefaultLauncherUseCase(get()) }
    // This use case takes the Android context directly rather than a repository.
    factory { ValidateExitCodeUseCase(androidContext()) }
    factory { GetStorageRootsUseCase(get()) }
    factory { ListDirectoryUseCase(get()) }
    factory { ReadTextFileUseCase(get()) }
    factory { WriteTextFileUseCase(get()) }
    factory { IsTextFileUseCase(get()) }

    // Named arguments are used, and ownPackageName is read from the Android context each time a
    // new instance is built.
    factory {
        GetAvailableLaunchersUseCase(
            repository = get(),
            ownPackageName = androidContext().packageName
        )
    }
    factory { IsDeviceOwnerUseCase(get()) }
    factory { ConfigureKioskPackagesUseCase(get()) }
}

// ─── Navigators ───────────────────────────────────────────────

val navigatorModule = module {
    factory { SettingsNavigator(androidContext()) }
    factory { FileExplorerNavigator(androidContext()) }
}

// ─── Utilities ────────────────────────────────────────────────

val utilModule = module {
    factory { AppIconLoader(androidContext()) }
    factory { AppVersionHelper(androidContext()) }
    // The second argument of this helper and of StoragePermissionHelper is resolved by type from
    // the loaded modules, so exactly one matching definition must exist.
    factory { DefaultLauncherHelper(androidContext(), get()) }
    factory { LauncherSwitcher(androidContext()) }
    factory { StoragePermissionHelper(androidContext(), get()) }
}

// ─── ViewModels ───────────────────────────────────────────────

val viewModelModule = module {
    // Explicit type arguments fix which use case fills each constructor position. Because this is
    // a factory, every lookup yields a new view model and Koin keeps no instance.
    factory {
        LauncherHomeViewModel(
            get<GetLaunchableAppsUseCase>(),
            get<ValidateExitCodeUseCase>(),
            get<IsDefaultLauncherUseCase>(),
            get<GetAvailableLaunchersUseCase>()
        )
    }
    // The untyped get() calls are matched against the constructor's parameter types, in order.
    factory { FileExplorerViewModel(get(), get(), get()) }
    factory { TextEditorViewModel(get(), get()) }
}

// ─── TV Slide ─────────────────────────────────────────────────

val tvSlideModule = module {
    // This is declared single so that MonitoringManager and any other consumer share one
    // controller instance.
    single { TvSlideController(androidContext()) }
    // DeviceOwnerController comes from deviceOwnerModule, so resolving this definition fails at
    // lookup time unless that module is loaded too.
    single { MonitoringManager(get<TvSlideController>(), get<DeviceOwnerController>()) }
}

val deviceOwnerModule = module {
    single { DeviceOwnerController(androidContext()) }
}

// ─── Liste complète ───────────────────────────────────────────

val appModules = listOf(
    repositoryModule,
    useCaseModule,
    navigatorModule,
    utilModule,
    deviceOwnerModule,
    tvSlideModule,
    viewModelModule
)
