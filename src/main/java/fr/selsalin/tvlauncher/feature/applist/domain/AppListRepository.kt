package fr.selsalin.tvlauncher.feature.applist.domain

import kotlinx.coroutines.flow.Flow

/**
 * Contrat du repository exposant la liste des applications lançables.
 */
interface AppListRepository {
    /**
     * Each emission is a full list of launchable apps.
     */
    fun observeApps(): Flow<List<AppInfo>>

    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun launch(packageName: String)
}
