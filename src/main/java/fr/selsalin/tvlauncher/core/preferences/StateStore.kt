package fr.selsalin.tvlauncher.core.preferences

import kotlinx.serialization.json.Json

/**
 * Helpers pour encoder/décoder les enums sérialisables en String (pour DataStore).
 *
 * @Serializable + enum → kotlinx.serialization encode l'enum par son nom (NOT_STARTED).
 * Ces helpers assurent que encode/decode sont cohérents.
 *
 * Usage :
 *   dataStore.edit { it[DOWNLOAD_STATE] = StateStore.encodeDownloadStatus(DownloadStatus.ERROR) }
 *   val status = StateStore.decodeDownloadStatus(json ?: return)
 */
object StateStore {

    // Module statique pour JSON — initialisé une seule fois
    private val json = Json {
        // These options only affect object encoding. An enum is always written as its quoted
        // constant name.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // --- DownloadStatus ---

    fun encodeDownloadStatus(status: DownloadStatus): String =
        json.encodeToString(DownloadStatus.serializer(), status)

    fun decodeDownloadStatus(json: String?): DownloadStatus =
        if (json == null) DownloadStatus.NOT_STARTED else {
            // The parameter named json shadows the Json property, hence the StateStore.json
            // qualifier. An absent key or any undecodable value, such as an unknown name, yields
            // NOT_STARTED and never throws.
            try { StateStore.json.decodeFromString(DownloadStatus.serializer(), json) }
            catch (_: Exception) { DownloadStatus.NOT_STARTED }
        }

    // --- InstallerStatus ---

    fun encodeInstallerStatus(status: InstallerStatus): String =
        json.encodeToString(InstallerStatus.serializer(), status)

    fun decodeInstallerStatus(json: String?): InstallerStatus =
        if (json == null) InstallerStatus.NOT_STARTED else {
            // Same fallback as DownloadStatus: null or an undecodable value becomes NOT_STARTED.
            try { StateStore.json.decodeFromString(InstallerStatus.serializer(), json) }
            catch (_: Exception) { InstallerStatus.NOT_STARTED }
        }

    // --- PermissionStatus ---

    fun encodePermissionStatus(status: PermissionStatus): String =
        json.encodeToString(PermissionStatus.serializer(), status)

    fun decodePermissionStatus(json: String?): PermissionStatus =
        if (json == null) PermissionStatus.NOT_STARTED else {
            // Same fallback as DownloadStatus: null or an undecodable value becomes NOT_STARTED.
            try { StateStore.json.decodeFromString(PermissionStatus.serializer(), json) }
            catch (_: Exception) { PermissionStatus.NOT_STARTED }
        }
}
