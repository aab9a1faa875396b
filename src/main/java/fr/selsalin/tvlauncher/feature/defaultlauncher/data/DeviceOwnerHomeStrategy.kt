/*
 * Makes this app the persistent HOME handler when it is the device owner, and reports whether HOME
 * currently resolves to it. setSelfAsDefaultLauncher checks device-owner status, finds this
 * package's active admin component, then registers a persistent preferred activity for
 * MAIN/HOME/DEFAULT that points at the package's ui.screen.MainActivity. Each failed step returns
 * a Failure with a reason rather than throwing. currentState asks the package manager which
 * activity HOME resolves to, and falls back to StandardHomeStrategy's preferred-activity check
 * when it is not this package.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher.data

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultHomeStrategy
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultLauncherState
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.SetHomeResult

/**
 * Stratégie utilisant Device Owner pour définir l'application par défaut
 * Utilise DevicePolicyManager pour un contrôle total du launcher par intention
 */
class DeviceOwnerHomeStrategy(
    private val context: Context,
) : DefaultHomeStrategy {

    private val logger = logger()
    private val packageName = context.packageName

    override suspend fun setSelfAsDefaultLauncher(): SetHomeResult {
        return try {
            // A missing service, or one of another type, yields null through the safe cast, so the
            // method returns Failure instead of throwing.
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return SetHomeResult.Failure("DevicePolicyManager not available")

            // addPersistentPreferredActivity is a device or profile owner call, so checking first
            // turns a SecurityException into an explicit Failure.
            if (!dpm.isDeviceOwnerApp(packageName)) {
                logger.warning("App is not a Device Owner")
                return SetHomeResult.Failure("Not a Device Owner")
            }

            // The admin component handed to the policy call must belong to this package; null
            // means no active admin of ours was found.
            val adminComponent = getDeviceAdminComponent()
                ?: return SetHomeResult.Failure("No Device Admin component found")

            // Définir comme launcher par défaut via Device Owner
            logger.debug("Setting preferred launcher activity via Device Owner")
            // Construire un IntentFilter pour définir notre activité comme launcher persistant
            val intentFilter = IntentFilter().apply {
                addAction(Intent.ACTION_MAIN)
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }

            // The target class name is built from the package name, so it matches only if
            // MainActivity lives under <package>.ui.screen; any exception from this call lands in
            // the catch below.
            dpm.addPersistentPreferredActivity(
                adminComponent,
                intentFilter,
                ComponentName(packageName, "$packageName.ui.screen.MainActivity"),
            )

            logger.info("Successfully set as preferred launcher via Device Owner")
            SetHomeResult.Success

        } catch (e: Exception) {
            logger.error("Device Owner home setting failed", e)
            SetHomeResult.Failure(e.message)
        }
    }

    override suspend fun currentState(): DefaultLauncherState {
        // getPreferredActivities does not list the persistent preference set above; HOME resolves to it.
        val home = context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // Only a resolution to this package counts; a null result or any other package falls
        // through to the fallback check.
        if (home?.activityInfo?.packageName == packageName) return DefaultLauncherState.DEFAULT
        return StandardHomeStrategy(context).currentState()
    }

    override fun canSetProgrammatically(): Boolean = true
    /**
     * Returns the first active admin owned by this package, or null when there is none, when the
     * service is unavailable or when the lookup throws.
     */
    private fun getDeviceAdminComponent(): ComponentName? {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            dpm?.activeAdmins?.firstOrNull { it.packageName == packageName }
        } catch (e: Exception) {
            logger.error("Failed to get device admin component", e)
            null
        }
    }
}
