package fr.selsalin.tvlauncher.feature.configuration.data

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.configuration.domain.LauncherConfig

import org.json.JSONObject

/**
 * Helper class for parsing JSON configuration strings into LauncherConfig objects.
 */
class JsonConfigParser {
    private val logger = logger()

    /**
     * Parses a JSON string into a LauncherConfig object.
     *
     * Expected JSON format:
     * {
     *   "channel": "release",
     *   "versionCode": 0,
     *   "versionName": "Latest"
     * }
     *
     * @param json The JSON string to parse
     * @return A LauncherConfig object
     * @throws IllegalArgumentException if the JSON is invalid
     */
    fun parse(json: String): LauncherConfig {
        return try {
            logger.debug("Parsing JSON configuration: $json")
            val jsonObject = JSONObject(json)

            val channel = jsonObject.optString("channel", "release")
            val versionCode = jsonObject.optInt("versionCode", -1)
            val versionName = jsonObject.optString("versionName", "Latest")

            LauncherConfig(
                channel = channel,
                versionCode = versionCode,
                versionName = versionName,
                configuredAt = System.currentTimeMillis(),
            ).also {
                logger.debug("Successfully parsed configuration: $it")
            }
        } catch (e: Exception) {
            logger.error("Failed to parse JSON configuration: $json", e)

            throw IllegalArgumentException("Invalid JSON configuration format", e)
        }
    }
}
