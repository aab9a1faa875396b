package fr.selsalin.tvlauncher.feature.launcherpermissions.data

import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermission
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionState

/**
 * Permissions listed here are never offered through the UI, whatever their state. Only the key is
 * compared, by exact string equality; the label is not read by canRequestThroughUI.
 */
private val PRIVILEGED_PERMISSIONS = listOf(
    "android.permission.PACKAGE_USAGE_STATS" to "Statistiques d'usage",
    "android.permission.DELETE_PACKAGES" to "Suppression d'applications",
    "android.permission.INSTALL_PACKAGES" to "Installation système",
    "android.permission.WRITE_SECURE_SETTINGS" to "Paramètres système",
)

/** Les permissions privilégiées ne peuvent pas être demandées via l'interface */
fun LauncherPermission.canRequestThroughUI(environmentStrategy: EnvironmentStrategy): Boolean =
    state == PermissionState.DENIED &&
        PRIVILEGED_PERMISSIONS.none { (key, _) -> key == permission }
