/*
 * Lists launchers from the repository, excluding this app itself by matching its package name.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.domain.model.LauncherInfo
import fr.selsalin.tvlauncher.domain.repository.LaunchersRepository

class GetAvailableLaunchersUseCase(
    private val repository: LaunchersRepository,
    private val ownPackageName: String,
) {
    /**
     * Repository order is kept; the result is empty when only this app is offered.
     */
    operator fun invoke(): List<LauncherInfo> =
        repository.getAvailableLaunchers().filter { it.packageName != ownPackageName }
}
