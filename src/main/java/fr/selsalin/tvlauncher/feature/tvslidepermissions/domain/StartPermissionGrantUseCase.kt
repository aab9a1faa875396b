/*
 * Starts permission granting only after the installer repository reports the package as installed,
 * and turns the outcome into a Boolean so callers need no exception handling.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.domain

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.installer.domain.InstallerRepository

class StartPermissionGrantUseCase(
    private val permissionRepository: PermissionRepository,
    private val installerRepository: InstallerRepository,
) {

    private val logger = logger()

    suspend fun execute(): Boolean {
        logger.info("Evaluating permission grant start conditions")

        if (!installerRepository.isInstalled()) {
            logger.info("TV Slide not installed yet, cannot start permission granting")
            return false
        }

        logger.info("TV Slide installation confirmed, starting permission granting")

        // Any Exception from the repository is logged and mapped to false; true only means the
        // start call returned, not that permissions were granted.
        return try {
            permissionRepository.startPermissionGrant()
            logger.info("Permission granting process initiated successfully")
            true
        } catch (e: Exception) {
            logger.error("Failed to start permission granting", e)
            false
        }
    }
}
