/*
 * Sets this app as HOME by running pm set-home-activity through su, on the IO dispatcher because
 * the call blocks until the shell process exits. setSelfAsDefaultLauncher builds a
 * package-relative component name and maps the boolean from setDefaultLauncherViaRoot to Success,
 * or to a Failure with a fixed reason. Reading the state is delegated entirely to
 * StandardHomeStrategy.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher.data

import android.content.Context
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultHomeStrategy
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultLauncherState
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.SetHomeResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stratégie utilisant root pour définir l'application par défaut
 * Utilise pm set-home-activity via commandes shell root
 */
class RootHomeStrategy(
    private val context: Context,
) : DefaultHomeStrategy {

    private val logger = logger()
    private val packageName = context.packageName

    override suspend fun setSelfAsDefaultLauncher(): SetHomeResult = withContext(Dispatchers.IO) {
        return@withContext try {
            logger.debug("Attempting to set default launcher via root for package: $packageName")

            // The leading dot makes the class name relative to the package: for package a.b, the
            // string a.b/.ui.screen.MainActivity names a.b.ui.screen.MainActivity.
            val componentName = "$packageName/.ui.screen.MainActivity"

            // Essayer de définir avec le composant principal
            val success = setDefaultLauncherViaRoot(componentName)

            if (success) {
                logger.info("Successfully set as default launcher via root")
                SetHomeResult.Success
            } else {
                logger.warning("Failed to set as default launcher via root")
                SetHomeResult.Failure("Root command failed")
            }

        } catch (e: Exception) {
            logger.error("Root home setting failed", e)
            SetHomeResult.Failure(e.message)
        }
    }

    override suspend fun currentState(): DefaultLauncherState {
        return StandardHomeStrategy(context).currentState()
    }

    override fun canSetProgrammatically(): Boolean = true

    private fun setDefaultLauncherViaRoot(componentName: String): Boolean {
        return try {
            logger.debug("Setting default launcher via root: $componentName")

            // Commande principale
            val command = "pm set-home-activity $componentName"
            // su -c runs the whole command string in a root shell; if su cannot be started, exec
            // throws and the catch returns false.
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            // Blocks the IO thread until the command exits; an exit code of 0 is the only one
            // counted as success.
            val exitCode = process.waitFor()

            val success = exitCode == 0

            if (success) {
                logger.debug("Successfully set default launcher: $componentName")
            } else {
                // stderr is read only on failure, after the process has exited, so that the
                // shell's message appears in the log.
                val errorOutput = process.errorStream.bufferedReader().readText()
                logger.warning("Failed to set default launcher $componentName (exit: $exitCode): $errorOutput")
            }
            // Destroying the finished process closes its three pipes.
            process.destroy()

            success

        } catch (e: Exception) {
            logger.error("Exception while setting default launcher $componentName", e)
            false
        }
    }
}
