package fr.selsalin.tvlauncher.feature.defaultlauncher.domain

/**
 * Strategy for checking and setting the default launcher, chosen per host environment.
 */
interface DefaultHomeStrategy {

    /**
     * `true` when this strategy can change the system default itself.
     */
    fun canSetProgrammatically(): Boolean = false

    /**
     * Returns the current default-launcher state as seen by this strategy.
     */
    suspend fun currentState(): DefaultLauncherState

    /**
     * Attempts to set TVLauncher as the default launcher.
     */
    suspend fun setSelfAsDefaultLauncher(): SetHomeResult
}
