package fr.selsalin.tvlauncher.feature.tvslidepermissions.data

/**
 * Strategy interface for granting permissions based on environment type.
 * Implements the Strategy pattern to handle different permission granting mechanisms.
 */
interface PermissionStrategy {

    /**
     * Grants all necessary permissions to the target package.
     *
     * @param packageName The package name to grant permissions to
     * @param progressCallback Called with (current, total) during permission granting
     * @throws Exception if permission granting fails
     */
    suspend fun grantPermissions(
        packageName: String,
        progressCallback: suspend (current: Int, total: Int) -> Unit
    )
}
