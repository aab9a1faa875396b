package fr.selsalin.tvlauncher.feature.tvslidepermissions.data

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import fr.selsalin.tvlauncher.core.logger.Logger
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.core.preferences.InstallerStatus
import fr.selsalin.tvlauncher.core.preferences.PermissionStatus
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.core.preferences.StateStore
import fr.selsalin.tvlauncher.feature.installer.domain.InstallerRepository
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionRepository
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionState
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.TvSlidePermission
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.TvSlidePermissionState

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manager for TV Slide permission granting operations.
 * 
 * Provides permission granting lifecycle management with:
 * - State Flow-based reactive state management
 * - Coroutine-based operations in a dedicated scope
 * - Persistence via PreferencesManager and StateStore
 * - Installation completion observation for auto-permission grant
 * - Timeout-based cancellation and concurrent operation prevention
 * - Strategy pattern for different permission granting approaches
 * 
 * The manager coordinates between installer feature for installation status
 * and permissions feature for actual permission granting operations.
 */
class TvSlidePermissionManager(
    private val context: Context,
    private val installerRepository: InstallerRepository,
    private val strategyFactory: PermissionStrategyFactory,
    private val preferencesManager: PreferencesManager
) : PermissionRepository {

    private val logger: Logger = logger()
    /**
     * This scope is never cancelled by this class. Every launch below lives as long as the manager
     * does.
     */
    private val permissionScope = CoroutineScope(Dispatchers.IO)
    private val permissionMutex = Mutex()
    private val persistLock = Mutex()

    /**
     * StateFlow representing the current permission granting state.
     */
    private val _permissionState = MutableStateFlow<PermissionState>(PermissionState.NotStarted)

    /**
     * StateFlow for individual permission states.
     * This tracks each permission separately with its state (granted/denied/pending).
     */
    private val _individualPermissions = MutableStateFlow<List<TvSlidePermission>>(emptyList())

    /**
     * Current job for permission granting operation.
     * Used for cancellation.
     */
    private var permissionJob: Job? = null

    /**
     * Each of these three calls launches its own coroutine on the IO scope, so they finish in no
     * fixed order and the constructor returns before any of them has run. The auto-grant check can
     * therefore see an empty permission list, or NotStarted before the restore has landed.
     */
    init {
        // Restore persisted state and observe installation completion
        restorePersistedState()
        observeInstallCompletion()
        
        // Initialize individual permissions for standard strategy
        initializeIndividualPermissions()
    }

    /**
     * asStateFlow exposes a read-only view, and a new collector receives the current state at
     * once.
     */
    override fun observePermissionState(): Flow<PermissionState> {
        return _permissionState.asStateFlow()
    }

    override suspend fun startPermissionGrant() {
        permissionMutex.withLock {
            // Check if already in progress
            if (_permissionState.value is PermissionState.InProgress) {
                logger.info("Permission granting already in progress, skipping")
                // A call made while a grant is InProgress does nothing. InProgress is only set
                // once the launched job starts, at the first step inside it.
                return@withLock
            }

            // Validate prerequisites
            val isInstalled = installerRepository.isInstalled()
            if (!isInstalled) {
                throw IllegalStateException("TV Slide is not installed")
            }

            // Cancel existing job if any
            permissionJob?.cancel()

            // Start permission granting operation
            permissionJob = permissionScope.launch {
                try {
                    updateState(PermissionState.InProgress(0, 0))
                    
                    val strategy = strategyFactory.createStrategy()
                    logger.info("Starting permission granting with strategy: ${strategy::class.simpleName}")
                    
                    // Execute strategy with timeout
                    val result = withTimeoutOrNull(PERMISSION_TIMEOUT) {
                        strategy.grantPermissions(TVSLIDE_PACKAGE_NAME) { granted, total ->
                            reportProgress(granted, total)
                        }
                    }
                    
                    if (result == null) {
                        // This is thrown inside the try, so the catch below records it as
                        // PermissionState.Error.
                        throw Exception("Permission granting timeout after $PERMISSION_TIMEOUT")
                    } else {
                        // Only non-standard strategies are marked as completed directly
                        if (strategy is StandardPermissionStrategy) {
                            logger.info("✓ Standard strategy completed - checking if all permissions already granted")
                            
                            // Check if all permissions are already granted
                            val allPermissionsGranted = _individualPermissions.value.let { permissions ->
                                permissions.isNotEmpty() && permissions.all { it.isGranted }
                            }
                            
                            if (allPermissionsGranted) {
                                logger.info("All permissions already granted - marking as completed")
                                updateState(PermissionState.Completed)
                            } else {
                                logger.info("Some permissions need manual granting - state remains InProgress")
                                // State remains InProgress until the permissions are granted manually
                            }
                        } else {
                            // Other strategies complete automatically
                            updateState(PermissionState.Completed)
                            logger.info("✓ Permission granting completed successfully")
                        }
                    }
                    
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    logger.error("Permission granting failed", e)
                    updateState(PermissionState.Error(e))
                }
            }
        }
    }

    override suspend fun cancelPermissionGrant() {
        permissionMutex.withLock {
            logger.info("Cancelling permission granting")
            
            // Cancel the operation
            permissionJob?.cancel()
            // Clearing the reference means a later startPermissionGrant has no job left to cancel.
            permissionJob = null
            
            // Reset state
            updateState(PermissionState.NotStarted)
        }
    }

    /**
     * Reports with the same counts as the current InProgress state are dropped. A report arriving
     * in any other state (NotStarted, Completed or Error) moves the state back to InProgress.
     */
    override suspend fun reportProgress(granted: Int, total: Int) {
        val currentState = _permissionState.value
        
        // Update progress if it changed while InProgress
        if (currentState is PermissionState.InProgress) {
            if (granted != currentState.granted || total != currentState.total) {
                logger.debug("Permission progress: $granted/$total")
                updateState(PermissionState.InProgress(granted, total))
            }
        } else {
            // Force update to InProgress if not already in that state
            logger.debug("Progress reported but not in InProgress state: $granted/$total")
            updateState(PermissionState.InProgress(granted, total))
        }
    }

    /**
     * Observes installation completion for auto-permission grant.
     */
    private fun observeInstallCompletion() {
        // The collection never ends. Every COMPLETED installer state runs the check again, and
        // repeated emissions are filtered out by the NotStarted condition.
        permissionScope.launch {
            preferencesManager.observeString(PreferenceKeys.Installer.STATE)
                .collect { encodedInstallerState ->
                    val installerStatus = StateStore.decodeInstallerStatus(encodedInstallerState)
                    if (installerStatus == InstallerStatus.COMPLETED) {
                        checkAndStartAutoPermissionGrant()
                    }
                }
        }
    }

    /**
     * Checks if auto-permission grant should start and starts it if conditions are met.
     * This handles auto-permission grant logic based on installation completion.
     */
    private suspend fun checkAndStartAutoPermissionGrant() {
        try {
            val currentPermissionState = _permissionState.value
            val isInstalled = installerRepository.isInstalled()
            
            logger.debug("Auto-permission check: state=$currentPermissionState, tv_slide_installed=$isInstalled")
            
            // Only NotStarted allows an automatic start. Completed, Error and InProgress are left
            // alone until a cancel or a restart turns them back into NotStarted.
            if (currentPermissionState == PermissionState.NotStarted && isInstalled) {
                logger.info("Auto-starting permission granting after installation completion")
                // This throws IllegalStateException when the package is not installed. The catch
                // below turns that into a warning, so the collector in observeInstallCompletion
                // keeps running.
                startPermissionGrant()
            } else {
                logger.debug("Auto-permission grant skipped: conditions not met")
            }
            
        } catch (e: Exception) {
            logger.warning("Auto-permission grant check failed", e)
        }
    }

    /**
     * Updates the permission state and logs the change.
     */
    private fun updateState(newState: PermissionState) {
        // The state is persisted on every call, even when it has not changed. Only the log line
        // depends on a change.
        val oldState = _permissionState.value
        _permissionState.value = newState
        
        if (oldState != newState) {
            logger.debug("Permission state changed: $oldState -> $newState")
        }
        
        // Persist state changes
        persistState(newState)
    }
    
    /**
     * Persists the current permission state to disk.
     * Runs in background.
     */
    private fun persistState(state: PermissionState) {
        // Each save is its own fire-and-forget coroutine, started in the caller's thread and run
        // under a fair lock, so saves land in the order of the updates. A failed save is only
        // logged and never reaches the caller.
        permissionScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val stateToPersist = mapToPermissionStatus(state)
                val encodedState = StateStore.encodePermissionStatus(stateToPersist)
                persistLock.withLock { preferencesManager.saveString(PreferenceKeys.Permissions.STATE, encodedState) }
                logger.debug("Persisted permission state: $stateToPersist")
            } catch (e: Exception) {
                logger.warning("Failed to persist permission state", e)
                // Continue operation even if persistence fails
            }
        }
    }
    
    /**
     * Restores the permission state from disk on manager initialization
     * and checks for auto-permission grant when the restored state is NotStarted.
     */
    private fun restorePersistedState() {
        permissionScope.launch {
            try {
                // first() takes the value stored now and does not wait for later writes.
                val encodedState = preferencesManager.observeString(PreferenceKeys.Permissions.STATE).first()
                val persistedState = StateStore.decodePermissionStatus(encodedState)
                val restoredPermissionState = mapFromPermissionStatus(persistedState)
                
                // This sets the state directly rather than through updateState, so the restored
                // value is not written back to preferences.
                _permissionState.value = restoredPermissionState
                logger.debug("Restored permission state: $persistedState -> $restoredPermissionState")
                
                // Check for auto-permission grant when nothing has started yet
                if (restoredPermissionState == PermissionState.NotStarted) {
                    checkAndStartAutoPermissionGrant()
                }
            } catch (e: Exception) {
                logger.warning("Failed to restore permission state", e)
                // Continue with default state
            }
        }
    }
    
    /**
     * Maps PermissionState to serializable PermissionStatus for persistence.
     */
    private fun mapToPermissionStatus(state: PermissionState): PermissionStatus {
        return when (state) {
            is PermissionState.NotStarted -> PermissionStatus.NOT_STARTED
            is PermissionState.InProgress -> PermissionStatus.IN_PROGRESS
            is PermissionState.Completed -> PermissionStatus.COMPLETED
            is PermissionState.Error -> PermissionStatus.ERROR
        }
    }
    
    /**
     * Maps serializable PermissionStatus back to PermissionState for restoration.
     * IN_PROGRESS and ERROR restore to NotStarted.
     */
    private fun mapFromPermissionStatus(status: PermissionStatus): PermissionState {
        // IN_PROGRESS and ERROR both come back as NotStarted. After a restart,
        // restorePersistedState can then run the auto-grant check again. Only COMPLETED survives a
        // restart and blocks the automatic start.
        return when (status) {
            PermissionStatus.NOT_STARTED -> PermissionState.NotStarted
            PermissionStatus.IN_PROGRESS -> PermissionState.NotStarted // Never restored as "in progress"
            PermissionStatus.COMPLETED -> PermissionState.Completed
            PermissionStatus.ERROR -> PermissionState.NotStarted // Reset errors on restart
        }
    }

    override fun observeIndividualPermissions(): Flow<List<TvSlidePermission>> {
        return _individualPermissions.asStateFlow()
    }

    /**
     * Only overlay, media and storage permissions have a settings screen mapped here. Any other
     * permission throws UnsupportedOperationException, which is logged and rethrown to the caller.
     */
    override suspend fun requestPermissionThroughUI(permission: String) {
        logger.info("Requesting permission through UI: $permission")
        
        try {
            // Launch the appropriate permission request UI
            val intentAction = when (permission) {
                android.Manifest.permission.SYSTEM_ALERT_WINDOW -> Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.READ_MEDIA_VIDEO -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    // For Android 11+, use MANAGE_ALL_FILES_ACCESS_PERMISSION
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                    } else {
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    }
                }
                else -> throw UnsupportedOperationException("Permission $permission cannot be requested through UI")
            }
            
            val intent = Intent(intentAction).apply {
                // The package URI opens the settings page of the target package rather than of
                // this app.
                data = Uri.parse("package:$TVSLIDE_PACKAGE_NAME")
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            
            context.startActivity(intent)
            
            logger.info("Launched permission request UI for: $permission")
            
            // Update the individual permission state to pending
            updateIndividualPermissionState(permission, TvSlidePermissionState.PENDING)
            
        } catch (e: Exception) {
            logger.error("Failed to launch permission request UI for $permission", e)
            throw e
        }
    }

    /**
     * Initializes the individual permissions list with current permission states.
     * Only the standard strategy lists individual permissions.
     */
    private fun initializeIndividualPermissions() {
        permissionScope.launch {
            val strategy = strategyFactory.createStrategy()
            
            // Only the standard strategy gets entries. For any other strategy the list stays
            // empty, and refreshPermissionStates then never marks the grant Completed.
            val permissions = if (strategy is StandardPermissionStrategy) {
                // Check the current state of each standard permission
                STANDARD_PERMISSIONS.map { permission ->
                    val currentState = checkPermissionState(permission.permission)
                    permission.copy(state = currentState)
                }
            } else {
                // Other strategies show an empty permissions list
                emptyList()
            }
            
            _individualPermissions.value = permissions
            logger.debug("Initialized ${permissions.size} individual permissions")
        }
    }


    /**
     * Checks the current state of a specific permission.
     */
    private fun checkPermissionState(permission: String): TvSlidePermissionState {
        // Any exception while checking reads as DENIED, so the UI never shows a grant it could not
        // confirm.
        return try {
            when (permission) {
                android.Manifest.permission.SYSTEM_ALERT_WINDOW -> {
                    val isGranted = checkSystemAlertWindowPermission(TVSLIDE_PACKAGE_NAME)
                    if (isGranted) {
                        logger.debug("SYSTEM_ALERT_WINDOW permission is granted for $TVSLIDE_PACKAGE_NAME")
                        TvSlidePermissionState.GRANTED
                    } else {
                        logger.debug("SYSTEM_ALERT_WINDOW permission is denied for $TVSLIDE_PACKAGE_NAME")
                        TvSlidePermissionState.DENIED
                    }
                }
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.READ_MEDIA_VIDEO -> checkStandardPermission(permission)
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    // Use TvSlide's MANAGE_EXTERNAL_STORAGE app op on Android 11+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                        val uid = context.packageManager.getApplicationInfo(TVSLIDE_PACKAGE_NAME, 0).uid
                        if (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, TVSLIDE_PACKAGE_NAME) == AppOpsManager.MODE_ALLOWED) {
                            logger.debug("WRITE_EXTERNAL_STORAGE granted via MANAGE_EXTERNAL_STORAGE")
                            TvSlidePermissionState.GRANTED
                        } else {
                            logger.debug("WRITE_EXTERNAL_STORAGE denied - MANAGE_EXTERNAL_STORAGE needed")
                            TvSlidePermissionState.DENIED
                        }
                    } else {
                        // On Android < 11, check old permission
                        checkStandardPermission(permission)
                    }
                }
                else -> checkStandardPermission(permission)
            }
        } catch (e: Exception) {
            logger.warning("Failed to check permission state for $permission", e)
            TvSlidePermissionState.DENIED
        }
    }
    
    /**
     * Checks standard permission state using PackageManager.
     */
    private fun checkStandardPermission(permission: String): TvSlidePermissionState {
        return if (context.packageManager.checkPermission(permission, TVSLIDE_PACKAGE_NAME) == PackageManager.PERMISSION_GRANTED) {
            TvSlidePermissionState.GRANTED
        } else {
            TvSlidePermissionState.DENIED
        }
    }
    
    /**
     * Checks SYSTEM_ALERT_WINDOW permission for a specific package using AppOpsManager.
     */
    private fun checkSystemAlertWindowPermission(tvSlidePackageName: String): Boolean {
        return try {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // getApplicationInfo throws NameNotFoundException when the package is absent. The
            // first catch below maps that to false.
            val packageInfo = context.packageManager.getApplicationInfo(tvSlidePackageName, 0)
            val mode = appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                packageInfo.uid,
                tvSlidePackageName
            )
            // Only MODE_ALLOWED counts as granted. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
            // read as denied.
            val isGranted = mode == AppOpsManager.MODE_ALLOWED
            logger.debug("SYSTEM_ALERT_WINDOW for $tvSlidePackageName: mode=$mode, granted=$isGranted")
            isGranted
        } catch (e: PackageManager.NameNotFoundException) {
            logger.warning("Package $tvSlidePackageName not found when checking SYSTEM_ALERT_WINDOW", e)
            false
        } catch (e: Exception) {
            logger.error("Error checking SYSTEM_ALERT_WINDOW for $tvSlidePackageName", e)
            false
        }
    }

    /**
     * Updates the state of a specific permission in the list.
     */
    private fun updateIndividualPermissionState(permission: String, newState: TvSlidePermissionState) {
        val currentList = _individualPermissions.value.toMutableList()
        // indexOfFirst returns -1 when the permission is not listed, and then nothing is emitted.
        val index = currentList.indexOfFirst { it.permission == permission }
        if (index != -1) {
            currentList[index] = currentList[index].copy(state = newState)
            _individualPermissions.value = currentList
            logger.debug("Updated permission state: $permission -> $newState")
        }
    }

    override fun refreshPermissionStates() {
        // Run in background
        permissionScope.launch {
            logger.debug("Refreshing individual permission states")
            
            // The list is copied and reassigned because StateFlow emits only when the new value
            // differs by equality. If no state changed, the equal list produces no emission.
            val currentList = _individualPermissions.value.toMutableList()
            
            for (i in currentList.indices) {
                val permission = currentList[i]
                val currentState = checkPermissionState(permission.permission)
                
                if (currentState != permission.state) {
                    currentList[i] = permission.copy(state = currentState)
                    logger.info("Permission state changed: ${permission.permission} -> $currentState")
                }
            }
            
            _individualPermissions.value = currentList
            
            // Check if all permissions are now granted and update global state accordingly
            val allPermissionsGranted = currentList.all { it.isGranted }
            // An empty list never completes. A full set of grants sets Completed even when no
            // grant was ever started, for example straight from NotStarted.
            if (allPermissionsGranted && currentList.isNotEmpty()) {
                logger.info("All TvSlide permissions are now granted - updating global state")
                updateState(PermissionState.Completed)
            }
        }
    }

    companion object {
        private const val TVSLIDE_PACKAGE_NAME = "com.wildcopper.tvslide4droid"

        /**
         * Timeout for permission granting operations.
         */
        private val PERMISSION_TIMEOUT = 2.toDuration(DurationUnit.MINUTES)

        /**
         * Standard permissions required for TV Slide to function properly.
         */
        private val STANDARD_PERMISSIONS = buildList {
            add(
                TvSlidePermission(
                    permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    displayName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) "Accès fichiers complet" else "Stockage externe (écriture)",
                    description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) "Permet l'accès complet aux fichiers (Android 11+)" else "Permet d'écrire des fichiers sur le stockage externe",
                    state = TvSlidePermissionState.DENIED,
                    isRequired = true
                )
            )
            
            add(
                TvSlidePermission(
                    permission = android.Manifest.permission.SYSTEM_ALERT_WINDOW,
                    displayName = "Affichage par-dessus d'autres apps",
                    description = "Permet d'afficher du contenu par-dessus d'autres applications",
                    state = TvSlidePermissionState.DENIED,
                    isRequired = true
                )
            )
            
            // Android 13+ granular media permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(
                    TvSlidePermission(
                        permission = android.Manifest.permission.READ_MEDIA_IMAGES,
                        displayName = "Accès aux photos",
                        description = "Permet d'accéder aux photos de l'appareil",
                        state = TvSlidePermissionState.DENIED,
                        isRequired = true
                    )
                )
                add(
                    TvSlidePermission(
                        permission = android.Manifest.permission.READ_MEDIA_VIDEO,
                        displayName = "Accès aux vidéos",
                        description = "Permet d'accéder aux vidéos de l'appareil",
                        state = TvSlidePermissionState.DENIED,
                        isRequired = true
                    )
                )
                add(
                    TvSlidePermission(
                        permission = android.Manifest.permission.READ_MEDIA_AUDIO,
                        displayName = "Accès aux fichiers audio",
                        description = "Permet d'accéder aux fichiers audio/musique de l'appareil",
                        state = TvSlidePermissionState.DENIED,
                        isRequired = true
                    )
                )
            }
        }
    }
}
