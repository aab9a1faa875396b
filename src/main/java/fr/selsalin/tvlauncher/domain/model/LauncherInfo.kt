package fr.selsalin.tvlauncher.domain.model

/**
 * Informations sur un launcher disponible sur l'appareil.
 */
data class LauncherInfo(
    val packageName: String,
    val activityName: String,
    val label: String
)
