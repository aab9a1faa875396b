package fr.selsalin.tvlauncher.core.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Clés typées pour le DataStore Preferences.
 *
 * Convention de nommage des clés DataStore (préfixes d'organisation uniquement) :
 * - config_* : données de configuration (version, canal, terminé à)
 * - launcher_config : configuration complète du launcher (JSON)
 * - permissions_state : état interne Permissions (NOT_STARTED, COMPLETED, ...)
 * - download_state : état interne Download (NOT_STARTED, IN_PROGRESS, COMPLETED, ERROR)
 * - download_work_id : ID du worker de téléchargement
 * - download_bytes_read : nombre d'octets téléchargés
 * - download_total_bytes : taille totale du téléchargement
 * - installer_state : état interne Installer (NOT_STARTED, COMPLETED, ...)
 */
object PreferenceKeys {

    // --- Configuration ---

    object Configuration {
        /**
         * These string names are what DataStore persists. Renaming one leaves existing values
         * under the old name instead of migrating them.
         */
        val CONFIG_JSON      = stringPreferencesKey("launcher_config")
        val CHANNEL          = stringPreferencesKey("config_channel")
        val VERSION_CODE     = intPreferencesKey("config_version_code")
        val VERSION_NAME     = stringPreferencesKey("config_version_name")
        val CONFIGURED_AT    = longPreferencesKey("config_configured_at")
    }

    // --- Permissions ---

    object Permissions {
        val STATE = stringPreferencesKey("permissions_state")
    }

    // --- Téléchargement ---

    object Download {
        /**
         * Write this only through StateStore.encodeDownloadStatus, which stores a quoted JSON
         * string such as "\"ERROR\"". A bare name would fail to decode and read back as
         * NOT_STARTED.
         */
        val STATE        = stringPreferencesKey("download_state")
        val WORK_ID      = stringPreferencesKey("download_work_id")
        val BYTES_READ   = longPreferencesKey("download_bytes_read")
        val TOTAL_BYTES  = longPreferencesKey("download_total_bytes")
    }

    // --- Installation ---

    object Installer {
        val STATE = stringPreferencesKey("installer_state")
    }
}
