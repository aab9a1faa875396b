/*
 * Contract for monitoring: a status flow, a suspending start, a non-suspending stop, and a TvSlide
 * launch that returns whether it succeeded.
 */
package fr.selsalin.tvlauncher.feature.monitoring.domain

import fr.selsalin.tvlauncher.feature.monitoring.data.MonitoringStatus
import kotlinx.coroutines.flow.Flow

interface MonitoringRepository {
    fun observeMonitoringStatus(): Flow<MonitoringStatus>
    
    suspend fun startMonitoring()
    
    fun stopMonitoring()
    
    suspend fun launchTvSlide(): Boolean
}
