/*
 * Wraps one injected DefaultHomeStrategy behind the repository interface, adding logging and
 * turning exceptions into fallback results. Callers never get an exception from these two methods:
 * a thrown error becomes NOT_DEFAULT for the state query, and a Failure carrying the exception
 * message for the set request.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher.data

import android.content.Context
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultHomeStrategy
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultLauncherState
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.LauncherDefaultRepository
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.SetHomeResult

/**
 * Implémentation du repository pour la gestion du launcher par défaut
 * Coordonne les stratégies selon les privilèges disponibles
 */
class LauncherDefaultRepositoryImpl(
    private val context: Context,
    private val strategy: DefaultHomeStrategy,
) : LauncherDefaultRepository {

    private val logger = logger()

    override suspend fun currentState(): DefaultLauncherState {
        logger.debug("Checking current default launcher state")
        return try {
            val state = strategy.currentState()
                    logger.debug("Current default launcher state: $state")
                    state
        } catch (e: Exception) {
            logger.error("Failed to check default launcher state", e)
                    // An error is reported the same way as a real not-default result, so callers
                    // cannot tell the two apart.
                    DefaultLauncherState.NOT_DEFAULT
        }
    }

    override suspend fun setSelfAsDefaultLauncher(): SetHomeResult {
        logger.debug("Attempting to set as default launcher")
        return try {
            val result = strategy.setSelfAsDefaultLauncher()
            // The result is only logged here; Failure is logged at debug level, since
            // StandardHomeStrategy returns it on every call.
            when (result) {
                is SetHomeResult.Success -> logger.info("Successfully set as default launcher")
                is SetHomeResult.Failure -> logger.debug("Failed to set as default launcher: ${result.reason}")
            }
            result
        } catch (e: Exception) {
            logger.error("Exception while setting default launcher", e)
            // e.message can be null, so the Failure reason may be null as well.
            SetHomeResult.Failure(e.message)
        }
    }
}
