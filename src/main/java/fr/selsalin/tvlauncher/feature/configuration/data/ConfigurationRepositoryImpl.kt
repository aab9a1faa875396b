/*
 * Persists a LauncherConfig as one JSON string in preferences and exposes it as a flow that
 * decodes each stored value. Saving serializes and writes the whole config, replacing what was
 * there. Observing turns an absent, empty or undecodable value into null instead of an error.
 */
package fr.selsalin.tvlauncher.feature.configuration.data

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.feature.configuration.domain.ConfigurationRepository
import fr.selsalin.tvlauncher.feature.configuration.domain.LauncherConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Implementation of [ConfigurationRepository] that stores configuration as JSON in preferences
 */
class ConfigurationRepositoryImpl(
    private val preferencesManager: PreferencesManager,
) : ConfigurationRepository {
    private val logger = logger()
    /**
     * Unknown keys are skipped when decoding, so stored JSON with extra fields still loads;
     * encodeDefaults also writes fields that equal their defaults.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    override suspend fun save(config: LauncherConfig) {
        try {
            logger.debug("Saving configuration: $config")
            val configJson = json.encodeToString(LauncherConfig.serializer(), config)
            preferencesManager.saveString(PreferenceKeys.Configuration.CONFIG_JSON, configJson)
            logger.info("[Config] New configuration stored: channel=${config.channel}, version=${config.versionCode}")
        } catch (e: Exception) {
            logger.error("Failed to save configuration: $config", e)
            // Rethrown after logging so callers still see the failure.
            throw e
        }
    }

    override fun observe(): Flow<LauncherConfig?> =
        preferencesManager.observeString(PreferenceKeys.Configuration.CONFIG_JSON).map { configJson ->
            try {
                if (!configJson.isNullOrEmpty()) {
                    json.decodeFromString(LauncherConfig.serializer(), configJson).also {
                        logger.debug("Retrieved configuration from preferences: $it")
                    }
                } else {
                    logger.debug("No configuration found in preferences")
                    null
                }
            } catch (e: Exception) {
                logger.warning("Failed to decode config JSON: $configJson", e)
                null
            }
        }
}
