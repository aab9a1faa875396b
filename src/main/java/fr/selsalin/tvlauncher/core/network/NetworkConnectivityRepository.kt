/*
 * Contract for observing, checking once, and suspending until internet connectivity is available.
 */
package fr.selsalin.tvlauncher.core.network

import kotlinx.coroutines.flow.Flow

interface NetworkConnectivityRepository {

    fun observeConnectivity(): Flow<Boolean>

    suspend fun isConnected(): Boolean

    suspend fun waitForConnection()
}
