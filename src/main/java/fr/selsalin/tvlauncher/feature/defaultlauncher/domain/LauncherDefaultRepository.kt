package fr.selsalin.tvlauncher.feature.defaultlauncher.domain

/**
 * Access to whether TVLauncher is the default HOME app, and a way to request it.
 */
interface LauncherDefaultRepository {

    /**
     * Reports whether TVLauncher is currently the default HOME app.
     */
    suspend fun currentState(): DefaultLauncherState

    /**
     * Ask the system to make TVLauncher the default HOME app.
     */
    suspend fun setSelfAsDefaultLauncher(): SetHomeResult
}
