/*
 * Grants permissions to the app's own package by running `pm grant` through `su`, one shell
 * process per permission, on the IO dispatcher. grantSelfPermissions walks the set and stops at
 * the first failed grant, returning Denied; exceptions that escape the loop become Error.
 */
package fr.selsalin.tvlauncher.feature.launcherpermissions.data

import android.content.Context

import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stratégie d'accord de permissions via root. Exécute les appels `su -c pm grant` pour
 * chaque permission demandée.
 */
class RootStrategy(
    private val context: Context
) : EnvironmentStrategy {

    private val logger = logger()
    /**
     * Read once at construction; every grant command targets this package.
     */
    private val packageName = context.packageName

    /**
     * An empty set skips the loop and returns Granted without running any process. For a set {A,
     * B, C} where B fails, A stays granted, C is never attempted, and the result is Denied.
     */
    override suspend fun grantSelfPermissions(permissions: Set<String>): PermissionResult =
        withContext(Dispatchers.IO) {
            try {
                logger.debug("Attempting to grant ${permissions.size} permissions via root for package: $packageName")

                // Exécuter chaque commande successivement
                permissions.forEach { permission ->
                    val success = grantPermissionViaRoot(packageName, permission)
                    if (!success) {
                        logger.warning("Some permissions failed to grant via root")
                        return@withContext PermissionResult.Denied("Failed to grant some permissions via root")
                    }
                }
                logger.info("Successfully granted all permissions via root")

                PermissionResult.Granted

            } catch (e: Exception) {
                logger.error("Root permission granting failed", e)
                PermissionResult.Error(e)
            }
        }

    /**
     * Returns true only when `su` exits with code 0. Any exception, such as `exec` failing when
     * `su` is absent, is logged and turned into false, so the caller reports Denied rather than
     * Error.
     */
    private fun grantPermissionViaRoot(packageName: String, permission: String): Boolean {
        return try {
            logger.debug("Granting permission via root: $permission")

            val command = "pm grant $packageName $permission"
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))

            // Blocks until the shell command finishes, which is why the caller runs on
            // Dispatchers.IO.
            val exitCode = process.waitFor()
            val success = exitCode == 0

            if (success) {
                logger.debug("Successfully granted permission: $permission")
            } else {
                // Stderr is read only on failure, to put the shell's message in the warning.
                val error = process.errorStream.bufferedReader().readText()
                logger.warning("Failed to grant permission $permission (exit: $exitCode): $error")
            }
            // Destroying the finished process closes its three pipes.
            process.destroy()

            success
        } catch (e: Exception) {
            logger.error("Exception while granting permission $permission", e)
            false
        }
    }

    override fun canGrantPrivileged(): Boolean = true
}
