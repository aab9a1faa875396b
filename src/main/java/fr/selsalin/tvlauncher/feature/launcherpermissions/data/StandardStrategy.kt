/*
 * Cannot grant anything itself; instead it returns RequiresUserAction carrying a settings Intent,
 * so the user can grant the permission by hand. The settings screen is chosen by a substring match
 * on the permission name.
 */
package fr.selsalin.tvlauncher.feature.launcherpermissions.data

import android.content.Context
import android.content.Intent
import android.net.Uri

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionResult

class StandardStrategy(
    private val context: Context,
) : EnvironmentStrategy {

    private val logger = logger()

    /**
     * Set.first() follows the set's iteration order, so for {A, B} only A's screen is returned and
     * B needs a later call. An empty set yields Error, not Denied.
     */
    override suspend fun grantSelfPermissions(permissions: Set<String>): PermissionResult {
        logger.debug("Standard strategy cannot grant permissions directly")

        // Only the first permission is handled; the user must act on it in the settings
        return if (permissions.isNotEmpty()) {
            if (permissions.size > 1) {
                logger.warning("StandardStrategy can only handle one permission at a time. Processing first: ${permissions.first()}")
            }
            val intent = createPermissionSettingsIntent(permissions.first())
            PermissionResult.RequiresUserAction(intent)
        } else {
            PermissionResult.Error(IllegalArgumentException("No permissions provided"))
        }
    }

    private fun createPermissionSettingsIntent(permission: String): Intent {
        // Branches are tried in order on substrings, so "android.permission.PACKAGE_USAGE_STATS"
        // hits the first one. The usage-access screen is opened without a package URI; the other
        // three are scoped to "package:" plus this app's package. Any unmatched permission lands
        // on the app details screen.
        val intent = when {
            permission.contains("PACKAGE_USAGE_STATS") -> {
                logger.debug("Creating intent for usage stats permission")
                Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
            }
            permission.contains("MANAGE_EXTERNAL_STORAGE") -> {
                logger.debug("Creating intent for manage external storage permission")
                Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
            }
            permission.contains("REQUEST_INSTALL_PACKAGES") -> {
                logger.debug("Creating intent for install packages permission")
                // Intent spécial pour l'installation depuis des sources inconnues
                Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
            }
            else -> {
                logger.debug("Creating intent for general app settings")
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
            }
        }

        // NEW_TASK lets the caller start the Intent from a non-Activity Context. Assigning the
        // flags replaces any flags set earlier rather than adding to them.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }

    override fun canGrantPrivileged(): Boolean {
        return false // Standard environment cannot grant privileged permissions
    }
}
