/*
 * Contract for a single download that callers can observe, start, cancel and check for completion.
 */
package fr.selsalin.tvlauncher.feature.download.domain

import kotlinx.coroutines.flow.Flow

interface DownloadRepository {
    fun observeDownloadState(): Flow<DownloadState>
    suspend fun startDownload()
    suspend fun cancelDownload()
    suspend fun isDownloaded(): Boolean
    fun getDownloadPath(): String
}
