/*
 * Applies a JSON configuration payload by parsing it into a LauncherConfig and saving that through
 * the repository, then reports the outcome as a Result instead of throwing.
 */
package fr.selsalin.tvlauncher.feature.configuration.domain

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.configuration.data.JsonConfigParser

class ConfigureLauncherUseCase(
    private val repository: ConfigurationRepository,
    private val parser: JsonConfigParser
) {
    private val logger = logger()

    suspend operator fun invoke(json: String): Result<Unit> {
        return try {
            logger.debug("Processing configuration payload: $json")
            val config = parser.parse(json)
            logger.info("Parsed configuration: channel=${config.channel}, version=${config.versionCode}")
            repository.save(config)
            logger.info("Configuration successfully applied")

            Result.success(Unit)
        } catch (e: Exception) {
            logger.error("Failed to apply configuration from JSON: $json", e)
            Result.failure(e)
        }
    }
}
