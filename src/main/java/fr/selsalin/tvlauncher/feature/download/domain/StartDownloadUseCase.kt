/*
 * Starts a download only when a configuration exists and nothing is downloaded yet, returning
 * whether it started one.
 */
package fr.selsalin.tvlauncher.feature.download.domain

import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigurationRepository

import kotlinx.coroutines.flow.first

class StartDownloadUseCase(
    private val downloadRepository: DownloadRepository,
    private val configurationRepository: ConfigurationRepository,
) {
    suspend operator fun invoke(): Boolean {
        // first() suspends until the flow's first emission; a null configuration returns false
        // before the repository is asked anything.
        configurationRepository.observeConfiguration().first() ?: return false
        return if (downloadRepository.isDownloaded()) {
            false
        } else {
            downloadRepository.startDownload()
            true
        }
    }
}
