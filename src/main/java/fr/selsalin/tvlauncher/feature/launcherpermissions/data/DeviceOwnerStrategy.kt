package fr.selsalin.tvlauncher.feature.launcherpermissions.data

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionResult

/**
 * Stratégie d'environnement privilégié utilisant le mode Device Owner.
 * 
 * Cette stratégie tente d'accorder les permissions via
 * DevicePolicyManager.setPermissionGrantState si l'application
 * est configurée comme Device Owner.
 * 
 * Cette approche permet d'accorder des permissions
 * sans intervention utilisateur.
 */
class DeviceOwnerStrategy(
    private val context: Context
) : EnvironmentStrategy {
    
    private val logger = logger()
    
    /**
     * Lazy, so the system service is looked up on first use rather than when the strategy is
     * built.
     */
    private val devicePolicyManager: DevicePolicyManager by lazy {
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }
    
    /**
     * Tente d'accorder les permissions via les méthodes privilégiées du Device Owner.
     */
    override suspend fun grantSelfPermissions(permissions: Set<String>): PermissionResult {
        // Any exception from the owner check or the admin lookup becomes PermissionResult.Error
        // instead of reaching the caller.
        return try {
            logger.debug("Attempting to grant ${permissions.size} permissions via Device Owner")
            
            // Vérifier si l'application est Device Owner
            if (!devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
                logger.warning("App is not configured as Device Owner")
                // Not being Device Owner is reported as Denied, while a missing admin component is
                // reported as Error.
                return PermissionResult.Denied("App is not a Device Owner")
            }
            
            // Utiliser l'admin component name
            val adminComponent = getAdminComponentName()
            if (adminComponent == null) {
                logger.error("No admin component found for Device Owner operations")
                return PermissionResult.Error(
                    IllegalStateException("No admin component")
                )
            }
            
            // Tenter d'accorder chaque permission, arrêt au premier échec
            for (permission in permissions) {
                // The loop stops at the first failure. Permissions already granted earlier in the
                // set stay granted. An empty set returns Granted once the owner and admin checks
                // pass.
                val granted = grantPermissionViaDeviceOwner(adminComponent, permission)
                if (!granted) {
                    logger.warning("Some permissions failed to grant via Device Owner")
                    return PermissionResult.Denied("Failed to grant some permissions")
                }
            }
            
            logger.info("Successfully granted all permissions via Device Owner")
            PermissionResult.Granted
            
        } catch (e: Exception) {
            logger.error("Device Owner permission granting failed", e)
            PermissionResult.Error(e)
        }
    }
    
    /**
     * Vérifie si l'application a des privilèges suffisants (Device Owner).
     */
    override fun canGrantPrivileged(): Boolean {
        // This checks owner status only, not the admin component. True here does not guarantee
        // that grantSelfPermissions succeeds.
        return devicePolicyManager.isDeviceOwnerApp(context.packageName)
    }
    
    // ========== Méthodes privées ==========
    
    /**
     * Accorde une permission spécifique via les privilèges Device Owner.
     */
    private fun grantPermissionViaDeviceOwner(
        adminComponent: ComponentName,
        permission: String
    ): Boolean {
        // A per-permission exception becomes false. The caller then reports Denied, not Error.
        return try {
            logger.debug("Granting permission via Device Owner: $permission")
            
            // Utiliser setPermissionGrantState pour accorder la permission
            val success = devicePolicyManager.setPermissionGrantState(
                adminComponent,
                context.packageName,
                permission,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
            
            if (success) {
                logger.debug("Successfully granted permission: $permission")
            } else {
                logger.warning("Failed to grant permission: $permission")
            }
            
            success
            
        } catch (exception: Exception) {
            logger.error("Exception while granting permission $permission", exception)
            false
        }
    }
    
    /**
     * Récupère le ComponentName de l'administrateur actif.
     */
    private fun getAdminComponentName(): ComponentName? {
        return try {
            // Récupérer depuis les admin actifs
            val activeAdmins = devicePolicyManager.activeAdmins
            // Other apps' admins may be active too: only this app's own admin can grant. None
            // yields null.
            val activeAdmin = activeAdmins?.firstOrNull { it.packageName == context.packageName }
            
            if (activeAdmin != null) {
                logger.debug("Using admin component: ${activeAdmin.flattenToString()}")
                activeAdmin
            } else {
                logger.warning("No active admin components found")
                null
            }
            
        } catch (exception: Exception) {
            logger.error("Failed to get admin component", exception)
            null
        }
    }
}
