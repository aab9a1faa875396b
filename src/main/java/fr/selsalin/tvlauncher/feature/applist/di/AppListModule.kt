/*
 * Registers the app list Koin bindings: one shared repository built from the Context, and view
 * models that receive it.
 */
package fr.selsalin.tvlauncher.feature.applist.di

import android.content.Context
import fr.selsalin.tvlauncher.feature.applist.data.AppListRepositoryImpl
import fr.selsalin.tvlauncher.feature.applist.domain.AppListRepository
import fr.selsalin.tvlauncher.feature.applist.presentation.AppListViewModel
import org.koin.dsl.module

/**
 * Module Koin pour la feature d'affichage des applications.
 */
val appListModule = module {
    // single keeps one repository instance per Koin container; get<Context>() needs a Context
    // definition in the graph.
    single<AppListRepository> { AppListRepositoryImpl(get<Context>()) }
    // factory creates a new view model on every request, each reusing the single repository.
    factory { AppListViewModel(get<AppListRepository>()) }
}
