/*
 * Thin suspending wrapper returning the repository's launchable app list as is, without filtering
 * or sorting.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.domain.model.AppInfo
import fr.selsalin.tvlauncher.domain.repository.AppsRepository

class GetLaunchableAppsUseCase(
    private val repository: AppsRepository,
) {
    suspend operator fun invoke(): List<AppInfo> = repository.getLaunchableApps()
}
