/*
 * Suspending source of the apps the launcher can start.
 */
package fr.selsalin.tvlauncher.domain.repository

import fr.selsalin.tvlauncher.domain.model.AppInfo

interface AppsRepository {
    suspend fun getLaunchableApps(): List<AppInfo>
}
