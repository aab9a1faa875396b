/*
 * Grants a package every permission its manifest requests by running pm grant through su, one
 * permission at a time. grantPermissions gets the list from discoverPackagePermissions, then calls
 * grantPermissionViaRoot for each one. Only commands that exit with code 0 are counted. Progress
 * is reported after every attempt, with a short pause between attempts. Each grant runs as its own
 * su process with both arguments shell-quoted and a bounded wait. A failure on one permission is
 * logged and the loop goes on; only coroutine cancellation stops it.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions.data

import android.content.Context
import android.content.pm.PackageManager
import fr.selsalin.tvlauncher.core.logger.logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class RootPermissionStrategy(
    private val context: Context,
) : PermissionStrategy {

    private val logger = logger()

    companion object {
        // Upper bound, in milliseconds, on how long a single pm grant process may run before it is
        // destroyed.
        private const val COMMAND_TIMEOUT_MS = 5000L
    }

    override suspend fun grantPermissions(
        packageName: String,
        progressCallback: suspend (granted: Int, total: Int) -> Unit,
    ) = withContext(Dispatchers.IO) {
        logger.info("Starting root permission granting for package: $packageName")
        
        // An unknown package or one that requests nothing yields an empty list, so the loop does
        // nothing and progressCallback is never called.
        val permissions = discoverPackagePermissions(packageName)
        logger.info("Found ${permissions.size} permissions to grant: $permissions")
        
        var granted = 0
        
        permissions.forEach { permission ->
            try {
                val result = grantPermissionViaRoot(packageName, permission)
                if (result) {
                    granted++
                    logger.debug("Successfully granted permission: $permission")
                } else {
                    logger.warning("Failed to grant permission: $permission")
                }
                
                // Called after every attempt, successful or not, with the success count so far.
                // For example, with three permissions where the second fails, the calls are (1,3),
                // (1,3), (2,3).
                progressCallback(granted, permissions.size)
                
                // The 100 ms pause is also a suspension point, so cancellation can take effect
                // between grants.
                delay(100)
            } catch (e: Exception) {
                // Rethrowing lets cancellation end the whole loop instead of being logged as one
                // failed permission. Exceptions thrown by progressCallback itself land here too
                // and are only logged.
                if (e is CancellationException) throw e
                logger.error("Error granting permission $permission", e)
            }
        }
        
        logger.info("Root permission granting completed: $granted/${permissions.size}")
    }

    private fun discoverPackagePermissions(packageName: String): List<String> {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_PERMISSIONS
            )
            
            // requestedPermissions is null when the manifest declares none, which becomes an empty
            // list.
            packageInfo.requestedPermissions?.toList() ?: emptyList()
            
        } catch (e: Exception) {
            logger.error("Failed to discover permissions for $packageName", e)
            // Any lookup failure, including a package that is not installed, is treated as having
            // no permissions to grant.
            emptyList()
        }
    }

    // Wraps a value in single quotes so the root shell treats it as one literal argument.
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * Returns true only when the su process exits with code 0. Every failure path returns false
     * instead of throwing.
     */
    private suspend fun grantPermissionViaRoot(packageName: String, permission: String): Boolean = withContext(Dispatchers.IO) {
        // Quoting keeps each value a single argument, e.g. a'b becomes 'a'\''b'.
        val command = "pm grant ${shellQuote(packageName)} ${shellQuote(permission)}"
        
        logger.debug("Executing root command: $command")
        
        return@withContext try {
            // su receives the whole command line as one -c argument. If su cannot be started, exec
            // throws and the catch below returns false.
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            
            val outputReader = process.inputStream.bufferedReader()
            val errorReader = process.errorStream.bufferedReader()
            
            // A command still running after COMMAND_TIMEOUT_MS is stopped and counts as failed.
            if (!process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) process.destroy()
            // After a timeout and destroy, this second wait returns once the killed process has
            // exited, giving the code it reports.
            val exitCode = process.waitFor()
            // Both streams are read only after the process has ended, so they hold everything it
            // wrote.
            val output = outputReader.readLines().joinToString("\n")
            val error = errorReader.readLines().joinToString("\n")
            // Destroying the finished process closes its three pipes.
            process.destroy()
            
            if (output.isNotEmpty()) {
                logger.debug("Command output: $output")
            }
            
            if (error.isNotEmpty()) {
                logger.warning("Command error: $error")
            }
            
            // Success depends only on the exit code; text on stderr is logged but does not change
            // the result.
            val success = exitCode == 0
            
            return@withContext success
            
        } catch (e: Exception) {
            logger.error("Root command execution failed for permission $permission", e)
            return@withContext false
        }
    }
}
