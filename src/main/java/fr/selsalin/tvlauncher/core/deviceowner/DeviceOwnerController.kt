package fr.selsalin.tvlauncher.core.deviceowner

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserManager
import android.util.Log
import fr.selsalin.tvlauncher.domain.model.DeviceOwnerResult
import fr.selsalin.tvlauncher.domain.model.DeviceOwnerState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Central controller for all Device Owner operations.
 *
 * This controller encapsulates all configuration logic that requires Device Owner privileges:
 * - Setting the app as the default launcher (HOME category)
 * - Granting storage permissions (READ/WRITE_EXTERNAL_STORAGE)
 * - Disabling the status bar (kiosk mode)
 * - Configuring lock task packages for full kiosk mode
 *
 * **Graceful Degradation:**
 * The controller is designed to work even when the app is NOT Device Owner.
 * In such cases, the configuration methods return [DeviceOwnerResult.NotDeviceOwner].
 *
 * **Usage:**
 * ```kotlin
 * val controller = DeviceOwnerController(context)
 * controller.initialize()
 * if (controller.state.value is DeviceOwnerState.Active) {
 *     // Device Owner features available
 * }
 * ```
 */
class DeviceOwnerController(private val context: Context) {

    companion object {
        private const val TAG = "DeviceOwnerController"
    }

    /**
     * Looked up on first use only; the cast assumes the device policy service exists on this
     * device.
     */
    private val dpm: DevicePolicyManager by lazy {
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }

    /**
     * Every privileged DevicePolicyManager call below names this admin component, so it must match
     * the receiver that holds device owner status.
     */
    private val adminComponent: ComponentName by lazy {
        DeviceOwnerAdminReceiver.getComponentName(context)
    }

    /**
     * Stays Unknown until initialize() runs, then becomes Inactive or Active.
     */
    private val _state = MutableStateFlow<DeviceOwnerState>(DeviceOwnerState.Unknown)
    /** Current state of the controller. Observed by UI components. */
    val state: StateFlow<DeviceOwnerState> = _state.asStateFlow()

    /** Check if this app is currently the Device Owner. */
    val isDeviceOwner: Boolean
        get() = dpm.isDeviceOwnerApp(context.packageName)

    /**
     * Initialize the controller based on current Device Owner status.
     */
    fun initialize() {
        Log.i(TAG, "Initializing Device Owner controller")

        // A non-owner gets Inactive and no configuration is tried. Each public method repeats the
        // owner check, so it can also be called on its own.
        if (!isDeviceOwner) {
            Log.i(TAG, "App is NOT Device Owner - features disabled")
            _state.value = DeviceOwnerState.Inactive
            return
        }

        Log.i(TAG, "App IS Device Owner - enabling features")

        // Apply each configuration
        val launcherResult = setAsDefaultLauncher()
        // Each step catches its own exceptions and returns Error, so one failure never stops the
        // next step. A failure shows up only as a false flag in Active.
        val storageResult = grantStoragePermissions()
        val statusBarResult = disableStatusBar()

        // The kiosk flag starts false because initialize() never calls configureStrictKioskMode().
        // It becomes true only through updateKioskModeConfigured().
        _state.value = DeviceOwnerState.Active(
            isDefaultLauncherSet = launcherResult is DeviceOwnerResult.Success,
            isStoragePermissionGranted = storageResult is DeviceOwnerResult.Success,
            isKioskModeConfigured = false, // Updated separately with updateKioskModeConfigured()
            isStatusBarDisabled = statusBarResult is DeviceOwnerResult.Success
        )

        Log.i(TAG, "Device Owner initialization complete: ${_state.value}")
    }

    /**
     * Set this app as the default home launcher.
     * This overrides any previously set default and makes our app handle HOME intents.
     *
     * @return Result indicating success or failure
     */
    fun setAsDefaultLauncher(): DeviceOwnerResult<Unit> {
        if (!isDeviceOwner) {
            Log.w(TAG, "setAsDefaultLauncher: Not device owner")
            return DeviceOwnerResult.NotDeviceOwner
        }

        return try {
            val intentFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // The activity class is a hard-coded string that is not checked against the manifest
            // here, so renaming MainActivity means changing this too.
            val activityComponent = ComponentName(
                context.packageName,
                "fr.selsalin.tvlauncher.MainActivity"
            )

            // Clear existing persistent preferred activities
            dpm.clearPackagePersistentPreferredActivities(adminComponent, context.packageName)

            // Add our activity as the persistent preferred activity for HOME
            dpm.addPersistentPreferredActivity(adminComponent, intentFilter, activityComponent)

            Log.i(TAG, "setAsDefaultLauncher: Successfully set as default launcher")
            DeviceOwnerResult.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "setAsDefaultLauncher: Failed", e)
            DeviceOwnerResult.Error("Failed to set as default launcher: ${e.message}", e)
        }
    }

    /**
     * Grant READ and WRITE external storage permissions via Device Owner.
     * These permissions are automatically granted without user interaction.
     *
     * @return Result indicating success or failure
     */
    fun grantStoragePermissions(): DeviceOwnerResult<Unit> {
        if (!isDeviceOwner) {
            Log.w(TAG, "grantStoragePermissions: Not device owner")
            return DeviceOwnerResult.NotDeviceOwner
        }

        return try {
            val permissions = listOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            // A grant the platform refuses (false) or a thrown exception gives Error.
            val refused = permissions.filterNot { permission ->
                val granted = dpm.setPermissionGrantState(
                    adminComponent,
                    context.packageName,
                    permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
                Log.i(TAG, "grantStoragePermissions: $permission granted=$granted")
                granted
            }

            // MANAGE_EXTERNAL_STORAGE requires special handling on Android 11+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // This permission cannot be granted via DPM;
                // the user still needs to grant it via Settings
                Log.w(TAG, "grantStoragePermissions: MANAGE_EXTERNAL_STORAGE may require manual grant")
            }

            if (refused.isEmpty()) DeviceOwnerResult.Success(Unit)
            else DeviceOwnerResult.Error("Storage permissions refused: $refused")
        } catch (e: Exception) {
            Log.e(TAG, "grantStoragePermissions: Failed", e)
            DeviceOwnerResult.Error("Failed to grant storage permissions: ${e.message}", e)
        }
    }

    /**
     * Disable the status bar for immersive kiosk mode.
     *
     * @return Result indicating success or failure
     */
    fun disableStatusBar(): DeviceOwnerResult<Unit> {
        if (!isDeviceOwner) {
            Log.w(TAG, "disableStatusBar: Not device owner")
            return DeviceOwnerResult.NotDeviceOwner
        }

        return try {
            dpm.setStatusBarDisabled(adminComponent, true)
            Log.i(TAG, "disableStatusBar: Status bar disabled")
            DeviceOwnerResult.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "disableStatusBar: Failed", e)
            DeviceOwnerResult.Error("Failed to disable status bar: ${e.message}", e)
        }
    }

    /**
     * Re-enable the status bar.
     *
     * @return Result indicating success or failure
     */
    fun enableStatusBar(): DeviceOwnerResult<Unit> {
        if (!isDeviceOwner) {
            return DeviceOwnerResult.NotDeviceOwner
        }

        return try {
            dpm.setStatusBarDisabled(adminComponent, false)
            Log.i(TAG, "enableStatusBar: Status bar enabled")
            DeviceOwnerResult.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "enableStatusBar: Failed", e)
            DeviceOwnerResult.Error("Failed to enable status bar: ${e.message}", e)
        }
    }

    /**
     * Configure lock task packages for full Kiosk Mode.
     * Only the specified packages can be displayed on top of the lock task screen.
     *
     * @param packages List of package names allowed in lock task mode
     * @return Result indicating success or failure
     */
    fun setLockTaskPackages(packages: Array<String>): DeviceOwnerResult<Unit> {
        if (!isDeviceOwner) {
            Log.w(TAG, "setLockTaskPackages: Not device owner")
            return DeviceOwnerResult.NotDeviceOwner
        }

        return try {
            // This replaces the whole allowed list rather than adding to it. An empty array leaves
            // no package allowed in lock task mode.
            dpm.setLockTaskPackages(adminComponent, packages)
            Log.i(TAG, "setLockTaskPackages: Set packages: ${packages.joinToString()}")
            DeviceOwnerResult.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "setLockTaskPackages: Failed", e)
            DeviceOwnerResult.Error("Failed to set lock task packages: ${e.message}", e)
        }
    }

    /**
     * Configure strict kiosk mode.
     *
     * This method configures:
     * - Lock task packages (only our launcher and TvSlide)
     * - Disables all lock task features on Android 9+ (LOCK_TASK_FEATURE_NONE)
     * - Blocks volume adjustment (kiosk hardening)
     *
     * @return Result indicating success or failure
     */
    fun configureStrictKioskMode(): DeviceOwnerResult<Unit> {
        if (!isDeviceOwner) {
            Log.w(TAG, "configureStrictKioskMode: Not device owner")
            return DeviceOwnerResult.NotDeviceOwner
        }

        // The steps run in order without rollback. If a later step throws, the earlier settings
        // stay applied while the result is Error.
        return try {
            // 1. Restrict lock task mode to the allowed packages
            val allowedPackages = arrayOf(
                context.packageName,  // TvLauncher
                "com.wildcopper.tvslide4droid" // TvSlide
            )
            // This overwrites any list set earlier through setLockTaskPackages(). Only this app
            // and the second package listed may enter lock task mode.
            dpm.setLockTaskPackages(adminComponent, allowedPackages)
            Log.i(TAG, "configureStrictKioskMode: Lock task packages set: ${allowedPackages.joinToString()}")

            // 2. Disable nav/keyguard globally:
            //    LOCK_TASK_FEATURE_NONE
            //
            //    This strengthen the kiosk but remove accessibility navigation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // setLockTaskFeatures exists only from API 28, so older devices skip this and keep
                // their default lock task features. With NONE, the home, overview, notification
                // and global-action UI stays hidden while a task is locked.
                dpm.setLockTaskFeatures(adminComponent, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                Log.i(TAG, "configureStrictKioskMode: Lock task features disabled (LOCK_TASK_FEATURE_NONE)")
            }

            // 3. Block volume adjustment
            //    UserManager.DISALLOW_ADJUST_VOLUME
            //
            //    Prevents accidental volume changes on kiosk display.
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_ADJUST_VOLUME)
            Log.i(TAG, "configureStrictKioskMode: Volume adjustment blocked")

            Log.i(TAG, "configureStrictKioskMode: Strict kiosk mode configured successfully")
            DeviceOwnerResult.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "configureStrictKioskMode: Failed", e)
            DeviceOwnerResult.Error("Failed to configure strict kiosk mode: ${e.message}", e)
        }
    }

    /**
     * Alias for [configureStrictKioskMode].
     */
    fun configureLockTaskPackages(): DeviceOwnerResult<Unit> = configureStrictKioskMode()

    /**
     * Check if a specific package is allowed in lock task mode.
     *
     * @param packageName Package to check
     * @return true if allowed, false otherwise
     */
    fun isLockTaskPermitted(packageName: String): Boolean {
        return try {
            // No owner check is done here. Any exception is reported as not permitted.
            dpm.isLockTaskPermitted(packageName)
        } catch (e: Exception) {
            Log.e(TAG, "isLockTaskPermitted: Failed for $packageName", e)
            false
        }
    }

    /**
     * Update kiosk mode configuration state.
     * Has no effect unless the current state is [DeviceOwnerState.Active].
     */
    fun updateKioskModeConfigured(configured: Boolean) {
        val currentState = _state.value
        if (currentState is DeviceOwnerState.Active) {
            // copy() keeps the other Active flags. In Unknown or Inactive the value is dropped, so
            // a call made before initialize() is lost.
            _state.value = currentState.copy(isKioskModeConfigured = configured)
        }
    }
}
