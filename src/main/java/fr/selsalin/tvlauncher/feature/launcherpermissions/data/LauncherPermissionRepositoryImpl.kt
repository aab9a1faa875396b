package fr.selsalin.tvlauncher.feature.launcherpermissions.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermission
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermissionRepository
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionResult
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

// Permissions privilégiées proposées lorsque l'environnement le permet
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

/**
 * Implémentation du repository pour la gestion des permissions du launcher.
 * 
 * Cette classe gère l'état des permissions et coordonne avec les stratégies
 * d'environnement pour obtenir les permissions nécessaires au bon fonctionnement.
 * 
 * Fonctionnalités :
 * - Vérification de l'état des permissions
 * - Coordination avec les stratégies d'environnement
 * - Gestion du flux d'état réactif
 */
class LauncherPermissionRepositoryImpl(
    private val context: Context,
    private val environmentStrategy: EnvironmentStrategy
) : LauncherPermissionRepository {
    
    private val logger = logger()
    // Holds an empty list until getCurrentPermissions runs at least once.
    private val _permissionsFlow = MutableStateFlow<List<LauncherPermission>>(emptyList())
    
    /**
     * Observe l'état réactif des permissions du launcher.
     */
    override fun observePermissions(): Flow<List<LauncherPermission>> = _permissionsFlow.asStateFlow()
    
    /**
     * Récupère l'état actuel de toutes les permissions requises par le launcher.
     */
    override suspend fun getCurrentPermissions(): List<LauncherPermission> {
        logger.debug("Checking current permission states")
        
        val permissions = mutableListOf<LauncherPermission>()
        
        // Traiter chaque permission connue
        for ((permission, label) in STANDARD_PERMISSIONS) {
            // Each standard entry is reported whatever the environment. requiresRoot is
            // always false for these entries.
            val state = checkPermissionState(permission)
            permissions.add(
                LauncherPermission(
                    permission = permission,
                    displayName = label,
                    description = when (permission) {
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE -> "Permission pour gérer tous les fichiers"
                        else -> "Permission standard requise pour le fonctionnement"
                    },
                    state = state,
                    isRequired = permission != Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    requiresRoot = false
                )
            )
        }
        
        // Ajouter les permissions privilégiées si l'environnement le permet
        if (environmentStrategy.canGrantPrivileged()) {
            // Privileged entries are listed only when the strategy says it can grant them.
            // Otherwise they are absent from both the result and the flow.
            for ((permission, label) in PRIVILEGED_PERMISSIONS) {
                val state = checkPermissionState(permission)
                permissions.add(
                    LauncherPermission(
                        permission = permission,
                        displayName = label,
                        description = "Permission système avancée (Root/Device Owner)",
                        state = state,
                        isRequired = false,
                        requiresRoot = true
                    )
                )
            }
        }
        
        // Every call republishes the whole list, so refreshPermissions updates observers through
        // this line.
        _permissionsFlow.value = permissions
        logger.info("Retrieved ${permissions.size} permissions (canGrantPrivileged: ${environmentStrategy.canGrantPrivileged()})")
        return permissions
    }
    
    /**
     * Tente de demander une permission spécifique avec stratégie hybride.
     * 
     * Stratégie :
     * 1. Vérifier si déjà accordée
     * 2. Si possible, essayer octroi via EnvironmentStrategy
     * 3. Sinon retourner le résultat de la stratégie pour une action utilisateur
     */
    override suspend fun requestPermission(permission: String): PermissionResult {
        logger.debug("Requesting permission: $permission")
        
        // An exception from the state check, the strategy or the refresh becomes
        // PermissionResult.Error.
        return try {
            // Étape 1: Vérifier l'état actuel
            val currentState = checkPermissionState(permission)
            // An already granted permission returns here without calling the environment strategy.
            if (currentState == PermissionState.GRANTED) {
                logger.info("Permission already granted: $permission")
                return PermissionResult.Granted
            }
            
            // Étape 2: Tentative d'octroi automatique via stratégie d'environnement
            // Les permissions privilégiées ne sont tentées que si l'environnement le permet
            val privilegedNames = PRIVILEGED_PERMISSIONS.map { it.first }
            
            // Only names listed in PRIVILEGED_PERMISSIONS are blocked here. A standard permission
            // is still passed to the strategy even when it cannot grant privileged permissions.
            if (!environmentStrategy.canGrantPrivileged() && permission in privilegedNames) {
                logger.debug("Skipping direct grant attempt for privileged permission in standard environment: $permission")
                return PermissionResult.Denied("Privileged permission not supported in current environment")
            }
            
            // Wrapped in a one-element set, so a strategy that stops at the first failure only
            // ever handles this one permission.
            val automaticResult = environmentStrategy.grantSelfPermissions(setOf(permission))
            
            // Only a Granted result refreshes the list. Denied and Error leave the flow as it was
            // and are returned unchanged, so the caller can fall back to a user action.
            if (automaticResult is PermissionResult.Granted) {
                logger.info("Permission granted by environment strategy: $permission")
                // Rafraîchir l'état après octroi automatique
                refreshPermissions()
                automaticResult
            } else {
                logger.debug("Environment strategy failed, fallback to user action: $permission")
                automaticResult
            }
            
        } catch (exception: Exception) {
            logger.error("Failed to request permission: $permission", exception)
            PermissionResult.Error(exception)
        }
    }
    
    /**
     * Rafraîchit l'état de toutes les permissions.
     */
    override suspend fun refreshPermissions() {
        logger.debug("Refreshing permission states")
        getCurrentPermissions()
    }
    
    // Private helper methods
    
    /**
     * Vérifie l'état d'une permission individuelle.
     */
    private fun checkPermissionState(permission: String): PermissionState {
        return when (permission) {
            // From Android O onward, installing packages is a per-app special access. It is read
            // through canRequestPackageInstalls, not checkSelfPermission.
            Manifest.permission.REQUEST_INSTALL_PACKAGES -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (context.packageManager.canRequestPackageInstalls()) {
                        PermissionState.GRANTED
                    } else {
                        PermissionState.DENIED
                    }
                } else {
                    // Sur les versions plus anciennes, c'est une permission normale accordée à l'install
                    PermissionState.GRANTED
                }
            }
            
            // From Android R onward, all-files access is read through isExternalStorageManager.
            // Below R the READ_EXTERNAL_STORAGE grant is used instead. That branch is reached only
            // through requestPermission, because the standard list adds this permission only on R
            // and later.
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    if (android.os.Environment.isExternalStorageManager()) {
                        PermissionState.GRANTED
                    } else {
                        PermissionState.DENIED
                    }
                } else {
                    // Fallback pour les versions antérieures
                    val readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    when (readPermission) {
                        PackageManager.PERMISSION_GRANTED -> PermissionState.GRANTED
                        PackageManager.PERMISSION_DENIED -> PermissionState.DENIED
                        else -> PermissionState.PENDING
                    }
                }
            }
            
            else -> {
                // Any permission without a special case above goes through the normal runtime
                // grant check.
                val permissionCheck = ContextCompat.checkSelfPermission(context, permission)
                when (permissionCheck) {
                    PackageManager.PERMISSION_GRANTED -> PermissionState.GRANTED
                    PackageManager.PERMISSION_DENIED -> PermissionState.DENIED
                    else -> PermissionState.PENDING
                }
            }
        }
    }
    
    companion object {
        // Permissions standard connues pour le launcher
        private val STANDARD_PERMISSIONS = buildList {
            // List order is the order of entries in getCurrentPermissions and in the flow. The
            // list is built once, when the companion object is first initialized.
            add(Manifest.permission.INTERNET to "Accès Internet")
            add(Manifest.permission.ACCESS_NETWORK_STATE to "État du réseau")
            add(Manifest.permission.REQUEST_INSTALL_PACKAGES to "Installation d'applications")
            add(Manifest.permission.FOREGROUND_SERVICE to "Service en avant-plan")
            add(Manifest.permission.RECEIVE_BOOT_COMPLETED to "Démarrage automatique")
            add(Manifest.permission.WAKE_LOCK to "Maintien d'éveil")
            
            // Accès complet au stockage, disponible à partir d'Android 11
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                add(Manifest.permission.MANAGE_EXTERNAL_STORAGE to "Accès stockage complet")
            }
        }
    }
}
