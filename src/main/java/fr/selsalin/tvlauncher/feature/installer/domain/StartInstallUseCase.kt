/*
 * Decides whether installation may begin by checking install status first, then download status,
 * and starts the installer only when the app is absent and its APK is downloaded.
 */
package fr.selsalin.tvlauncher.feature.installer.domain

import fr.selsalin.tvlauncher.core.logger.Logger
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.download.domain.DownloadRepository

class StartInstallUseCase(
    private val installerRepository: InstallerRepository,
    private val downloadRepository: DownloadRepository
) {
    private val logger: Logger = logger()

    /**
     * Returns true only after startInstall was called; false means either already installed or not
     * yet downloaded.
     */
    suspend operator fun invoke(): Boolean {
        logger.info("Evaluating installation start conditions")

        // Checked first, so an installed app is skipped without querying the download repository.
        val isInstalled = installerRepository.isInstalled()
        if (isInstalled) {
            logger.info("TV Slide already installed, skipping")
            return false
        }

        val isDownloaded = downloadRepository.isDownloaded()
        if (!isDownloaded) {
            logger.info("APK not downloaded yet, cannot start installation")
            return false
        }

        logger.info("Starting TV Slide installation")
        installerRepository.startInstall()
        return true
    }
}
