/*
 * Koin module that builds SplashViewModel through Koin's viewModel factory.
 */
package fr.selsalin.tvlauncher.feature.splash.di

import fr.selsalin.tvlauncher.feature.splash.presentation.SplashViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val splashModule: Module = module {
    // Each get() resolves one constructor argument by type, so all three types must be registered
    // in loaded modules.
    viewModel { SplashViewModel(get(), get(), get()) }
}
