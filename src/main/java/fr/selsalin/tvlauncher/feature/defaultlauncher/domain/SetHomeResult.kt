package fr.selsalin.tvlauncher.feature.defaultlauncher.domain

/**
 * Outcome of attempting to set TVLauncher as the default HOME app.
 */
sealed class SetHomeResult {
    /** TVLauncher was set as the default. */
    object Success : SetHomeResult()

    /** TVLauncher could not be set as the default; [reason] is an optional diagnostic message. */
    data class Failure(val reason: String?) : SetHomeResult()
}
