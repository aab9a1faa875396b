/*
 * Lifecycle states of a download, carrying byte counts while running and the cause on failure.
 */
package fr.selsalin.tvlauncher.feature.download.domain

sealed class DownloadState {
    object NotStarted : DownloadState()
    data class InProgress(
        val bytesRead: Long,
        val totalBytes: Long,
    ) : DownloadState() {
        /**
         * Truncated whole percent, 0 when totalBytes is not positive; for example, 512 of 2048
         * bytes gives 25.
         */
        val progressPercent: Int
            get() = if (totalBytes > 0) ((bytesRead * 100) / totalBytes).toInt() else 0
    }
    object Completed : DownloadState()
    data class Error(val throwable: Throwable) : DownloadState()
}
