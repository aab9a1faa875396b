/*
 * Grants a package every permission its manifest requests, using device-owner policy calls, and
 * reports progress as it goes. grantPermissions moves to the IO dispatcher and confirms that this
 * app is the device owner. It then reads the target's requested permissions and sets each one to
 * granted, one at a time. A refused or failing permission is logged and skipped. Cancellation and
 * a missing device-owner status stop the work by throwing.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.data

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager

import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerAdminReceiver
import fr.selsalin.tvlauncher.core.logger.logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Device Owner permission strategy implementation.
 * Uses DevicePolicyManager to grant runtime permissions programmatically.
 *
 * This strategy automatically grants requested permissions for other packages
 * by leveraging the device owner privileges.
 */
class DeviceOwnerPermissionStrategy(
    private val context: Context
) : PermissionStrategy {

    private val logger = logger()

    override suspend fun grantPermissions(
        packageName: String,
        progressCallback: suspend (current: Int, total: Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        logger.info("Starting device owner permission granting for package: $packageName")

        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // Verify device owner status
        if (!devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            // Thrown before any permission is read or changed, so the caller gets an error rather
            // than a silent 0/0 result.
            throw SecurityException("Not configured as device owner - cannot grant permissions")
        }

        // Discover permissions that need to be granted
        val permissionsToGrant = discoverPackagePermissions(packageName)
        logger.info("Found ${permissionsToGrant.size} permissions to grant: $permissionsToGrant")

        var grantedCount = 0

        permissionsToGrant.forEach { permission ->
            try {
                val success = grantPermissionViaDevicePolicy(
                    devicePolicyManager,
                    packageName,
                    permission
                )

                if (success) {
                    grantedCount++
                    logger.debug("Successfully granted permission: $permission")
                } else {
                    logger.warning("Failed to grant permission: $permission")
                }

                // current counts only successes, so with 5 permissions and one refused the final
                // call is (4, 5), not (5, 5); the callback also fires after refused grants.
                progressCallback(grantedCount, permissionsToGrant.size)

                // A 50 ms pause between permissions, which is also a point where cancellation
                // takes effect.
                delay(50)

            } catch (e: Exception) {
                // Rethrown so that cancelling the coroutine during delay or the callback ends the
                // loop instead of being logged as a failed permission.
                if (e is CancellationException) throw e
                logger.error("Error granting permission $permission", e)
            }
        }

        logger.info("Device owner permission granting completed: $grantedCount/${permissionsToGrant.size}")
    }

    /**
     * Discover permissions requested by the target package from its manifest.
     */
    private fun discoverPackagePermissions(packageName: String): List<String> {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_PERMISSIONS
            )

            // requestedPermissions is null when the manifest declares none; the empty list means
            // the loop never runs, no progress is reported and the completion log reads 0/0.
            packageInfo.requestedPermissions?.toList() ?: emptyList()

        } catch (e: Exception) {
            logger.error("Failed to discover permissions for $packageName", e)
            // An unknown package also ends here as an empty list, so grantPermissions returns
            // normally without granting anything.
            emptyList()
        }
    }

    /**
     * Grant a runtime permission using DevicePolicyManager.
     */
    private fun grantPermissionViaDevicePolicy(
        devicePolicyManager: DevicePolicyManager,
        packageName: String,
        permission: String
    ): Boolean {
        return try {
            // The admin component names this app's device-owner receiver; the Boolean result is
            // returned as is.
            val success = devicePolicyManager.setPermissionGrantState(
                DeviceOwnerAdminReceiver.getComponentName(context),
                packageName,
                permission,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )

            if (success) {
                logger.debug("DevicePolicyManager granted permission: $permission")
            } else {
                logger.warning("DevicePolicyManager failed to grant permission: $permission")
            }

            success

        } catch (e: Exception) {
            logger.error("DevicePolicyManager error for permission $permission", e)
            // Errors become false, so the caller counts them as refused grants and reports
            // progress instead of reaching its own catch.
            false
        }
    }
}
