package fr.selsalin.tvlauncher.feature.launcherpermissions.data

import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionResult

/**
 * Interface pour les stratégies d'octroi de permissions selon l'environnement.
 * 
 * Cette interface permet d'abstraire les différentes méthodes d'octroi
 * de permissions selon l'environnement d'exécution.
 * 
 * Chaque implémentation gère les spécificités de son environnement
 * tout en exposant une interface uniforme.
 */
interface EnvironmentStrategy {
    
    /**
     * Tente d'accorder les permissions spécifiées via cette stratégie.
     * 
     * @param permissions Ensemble des permissions à accorder
     * @return Résultat de la tentative d'octroi
     */
    suspend fun grantSelfPermissions(permissions: Set<String>): PermissionResult
    
    /**
     * Vérifie si cette stratégie peut accorder des permissions privilégiées.
     * 
     * @return true si des permissions privilégiées peuvent être accordées
     */
    fun canGrantPrivileged(): Boolean = false
}
