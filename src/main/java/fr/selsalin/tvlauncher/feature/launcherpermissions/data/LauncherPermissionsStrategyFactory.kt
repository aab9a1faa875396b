/*
 * Picks the strategy that grants the launcher its own permissions, choosing from the Environment
 * flags in a fixed priority order and logging which one was chosen.
 */
package fr.selsalin.tvlauncher.feature.launcherpermissions.data

import android.content.Context

import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.core.logger.logger

class LauncherPermissionsStrategyFactory(
    private val context: Context,
    private val environment: Environment,
) {
    private val logger = logger()

    fun provide(): EnvironmentStrategy {
        logger.debug("Detecting environment capabilities")

        // Device owner is checked before root, so a device that is both gets DeviceOwnerStrategy;
        // with neither flag set it falls back to StandardStrategy. Each call builds a new strategy
        // instance.
        return when {
            environment.isDeviceOwner -> {
                logger.info("Device Owner detected - using DeviceOwnerStrategy")
                DeviceOwnerStrategy(context)
            }

            environment.isRoot -> {
                logger.info("Root access detected - using RootStrategy")
                RootStrategy(context)
            }

            else -> {
                logger.info("Standard environment detected - using StandardStrategy")
                StandardStrategy(context)
            }
        }
    }
}
