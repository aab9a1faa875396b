package fr.selsalin.tvlauncher.feature.tvslidepermissions.data

import android.content.Context

import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.core.logger.logger

/**
 * Factory for creating the appropriate permission strategy based on environment capabilities.
 * Implements the Factory pattern with Strategy selection logic.
 */
class PermissionStrategyFactory(
    private val context: Context,
    private val environment: Environment
) {

    private val logger = logger()

    /**
     * Creates the appropriate permission strategy based on detected environment.
     *
     * Priority order:
     * 1. Root access
     * 2. Device Owner
     * 3. Standard environment
     */
    fun createStrategy(): PermissionStrategy {
        logger.debug("Detecting environment capabilities for permission strategy")

        // Order decides the strategy: a root environment that is also device owner gets
        // RootPermissionStrategy.
        return when {
            environment.isRoot -> {
                logger.info("Root environment detected - using RootPermissionStrategy")
                RootPermissionStrategy(context)
            }

            environment.isDeviceOwner -> {
                logger.info("Device Owner environment detected - using DeviceOwnerPermissionStrategy")
                DeviceOwnerPermissionStrategy(context)
            }

            else -> {
                logger.info("Standard environment detected - using StandardPermissionStrategy")
                StandardPermissionStrategy(context)
            }
        }
    }

    /**
     * Returns the name of the strategy that would be created.
     */
    fun getStrategyType(): String {
        // Must keep the same check order as createStrategy, or the reported type will not match
        // the strategy actually created.
        return when {
            environment.isRoot -> "Root"
            environment.isDeviceOwner -> "DeviceOwner"
            else -> "Standard"
        }
    }
}
