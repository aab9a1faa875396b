package fr.selsalin.tvlauncher.feature.installer.data

import android.content.Context
import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.core.logger.logger

/**
 * Factory for creating the appropriate installation strategy based on device environment.
 *
 * Selection logic:
 * - Device Owner: SilentInstallStrategy
 * - Root: SilentInstallStrategy
 * - Standard: StandardInstallStrategy (launches Android package installer)
 *
 * @property context Application context
 * @property environment Environment detection interface
 */
class InstallerStrategyFactory(
    private val context: Context,
    private val environment: Environment,
) {
    private val logger = logger()

    /**
     * Creates the appropriate installation strategy.
     *
     * @return The best installation strategy for the current environment
     */
    fun createStrategy(): InstallerStrategy {
        // Device Owner is checked before root, so a device that is both is logged as Device Owner.
        // Both branches return the same strategy, so the order changes only the log line.
        return when {
            environment.isDeviceOwner -> {
                logger.info("Using SilentInstallStrategy (Device Owner)")
                SilentInstallStrategy(context)
            }

            environment.isRoot -> {
                logger.info("Using SilentInstallStrategy (Root)")
                SilentInstallStrategy(context)
            }

            else -> {
                logger.info("Using StandardInstallStrategy (Standard)")
                StandardInstallStrategy(context)
            }
        }
    }
}
