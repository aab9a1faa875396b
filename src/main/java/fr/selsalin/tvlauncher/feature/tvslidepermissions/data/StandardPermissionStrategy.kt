/*
 * Checks, without changing anything, how many permissions from a fixed list a package already
 * holds, for the user to grant the rest manually. grantPermissions builds the list, asks
 * isPermissionGranted for each entry and reports the final count once through progressCallback.
 * isPermissionGranted reads the overlay permission, and from API 30 the storage permission, from
 * the package's app-op mode. All other entries use PackageManager.checkPermission. A check that
 * throws is logged and counted as not granted.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.data

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import fr.selsalin.tvlauncher.core.logger.logger

class StandardPermissionStrategy(
	private val context: Context
) : PermissionStrategy {

	private val logger = logger()

	override suspend fun grantPermissions(
		packageName: String,
		progressCallback: suspend (Int, Int) -> Unit
	) {
		logger.info("Standard environment - exposing permissions for manual granting for $packageName")

		// The list has two entries below API 33 and five from API 33 on.
		val permissions = buildList {
			add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			add(Manifest.permission.SYSTEM_ALERT_WINDOW)

			// Android 13+ media permissions
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				addAll(
					listOf(
						Manifest.permission.READ_MEDIA_IMAGES,
						Manifest.permission.READ_MEDIA_VIDEO,
						Manifest.permission.READ_MEDIA_AUDIO
					)
				)
			}
		}

		var grantedCount = 0

		// An exception from one check, such as a package that is not found in the storage branch,
		// skips only that entry.
		permissions.forEach { permission ->
			try {
				if (isPermissionGranted(permission, packageName)) {
					grantedCount++
				}
			} catch (e: Exception) {
				logger.warning("Failed to check permission $permission for $packageName", e)
			}
		}

		logger.info("Permission status for $packageName: $grantedCount/${permissions.size} granted")

		// Called exactly once with the final tally, e.g. (3, 5) when two of five are missing. The
		// root strategy instead reports after every permission.
		progressCallback(grantedCount, permissions.size)

		// Only logs the shortfall; nothing here requests or opens a grant screen.
		if (grantedCount < permissions.size) {
			logger.info("${permissions.size - grantedCount} permissions still need manual granting")
		} else {
			logger.info("All permissions already granted - process completed")
		}
	}

	private fun isPermissionGranted(permission: String, packageName: String): Boolean {
		return when (permission) {
			Manifest.permission.SYSTEM_ALERT_WINDOW -> {
				val granted = checkSystemAlertWindowPermission(packageName)
				logger.debug("SYSTEM_ALERT_WINDOW permission for $packageName: $granted")
				granted
			}

			Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
				// From API 30 this is the target package's all-files access, an app op.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
					val uid = context.packageManager.getApplicationInfo(packageName, 0).uid
					// Only MODE_ALLOWED counts; modes such as MODE_DEFAULT or MODE_IGNORED count
					// as not granted.
					val granted = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, packageName) == AppOpsManager.MODE_ALLOWED
					logger.debug("WRITE_EXTERNAL_STORAGE (via MANAGE_EXTERNAL_STORAGE) for $packageName: $granted")
					granted
				} else {
					checkStandardPermission(permission, packageName)
				}
			}

			Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO,
			Manifest.permission.READ_MEDIA_AUDIO -> {
				checkStandardPermission(permission, packageName)
			}

			else -> {
				checkStandardPermission(permission, packageName)
			}
		}
	}

	private fun checkStandardPermission(permission: String, packageName: String): Boolean {
		// Checks the named package's grant state, not this app's own.
		return context.packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED
	}

	private fun checkSystemAlertWindowPermission(packageName: String): Boolean {
		return try {
			val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
			val applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)

			val mode = appOpsManager.checkOpNoThrow(
				AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
				applicationInfo.uid,
				packageName
			)

			// Any mode other than MODE_ALLOWED, including the default mode, is reported as not
			// granted.
			val granted = mode == AppOpsManager.MODE_ALLOWED
			logger.debug("SYSTEM_ALERT_WINDOW for $packageName: mode=$mode, granted=$granted")
			granted
		} catch (e: PackageManager.NameNotFoundException) {
			logger.warning("Package $packageName not found when checking SYSTEM_ALERT_WINDOW", e)
			false
		} catch (e: Exception) {
			logger.error("Error checking SYSTEM_ALERT_WINDOW for $packageName", e)
			false
		}
	}
}
