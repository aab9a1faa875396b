/*
 * Non-suspending source of the list of available launchers.
 */
package fr.selsalin.tvlauncher.domain.repository

import fr.selsalin.tvlauncher.domain.model.LauncherInfo

interface LaunchersRepository {
    fun getAvailableLaunchers(): List<LauncherInfo>
}
