/*
 * Contract for an installer that can be started, cancelled, queried and observed through
 * InstallState.
 */
package fr.selsalin.tvlauncher.feature.installer.domain

import kotlinx.coroutines.flow.Flow

interface InstallerRepository {
    fun observeInstallState(): Flow<InstallState>
    suspend fun startInstall()
    suspend fun cancelInstall()
    suspend fun isInstalled(): Boolean
}
