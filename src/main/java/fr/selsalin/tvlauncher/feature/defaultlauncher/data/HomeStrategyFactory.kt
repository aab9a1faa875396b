/*
 * Chooses which DefaultHomeStrategy to use from the Environment flags, and builds a new instance
 * on each provide call. The when branches are checked in order, so device owner wins over root,
 * and root wins over the standard fallback; with both flags set, DeviceOwnerHomeStrategy is
 * returned.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher.data

import android.content.Context
import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultHomeStrategy

/**
 * Factory pour créer la stratégie appropriée selon l'environnement d'exécution
 * Sélectionne automatiquement la meilleure stratégie pour définir le launcher par défaut
 */
class HomeStrategyFactory(
    private val context: Context,
    private val environment: Environment,
) {

    private val logger = logger()

    fun provide(): DefaultHomeStrategy {
        logger.debug("Detecting home strategy capabilities")

        // The else branch guarantees a strategy even when neither privilege is detected.
        return when {
            environment.isDeviceOwner -> {
                logger.info("Device Owner detected - using DeviceOwnerHomeStrategy")
                DeviceOwnerHomeStrategy(context)
            }

            environment.isRoot -> {
                logger.info("Root access detected - using RootHomeStrategy")
                RootHomeStrategy(context)
            }

            else -> {
                logger.info("Standard environment detected - using StandardHomeStrategy")
                StandardHomeStrategy(context)
            }
        }
    }
}
