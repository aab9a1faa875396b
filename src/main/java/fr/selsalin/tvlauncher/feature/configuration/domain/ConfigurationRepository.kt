/*
 * Contract for saving a launcher config and observing it as a nullable flow; observeConfiguration
 * only delegates to observe.
 */
package fr.selsalin.tvlauncher.feature.configuration.domain

import kotlinx.coroutines.flow.Flow

interface ConfigurationRepository {
    fun observeConfiguration(): Flow<LauncherConfig?> = observe()
    fun observe(): Flow<LauncherConfig?>
    suspend fun save(config: LauncherConfig)
}
