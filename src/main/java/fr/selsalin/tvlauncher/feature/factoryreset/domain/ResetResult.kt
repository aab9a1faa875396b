package fr.selsalin.tvlauncher.feature.factoryreset.domain

/**
 * Result of a factory reset operation.
 */
sealed class ResetResult {
    /**
     * Factory reset was successfully initiated.
     */
    object Success : ResetResult()

    /**
     * Factory reset was scheduled successfully.
     */
    object Scheduled : ResetResult()

    /**
     * Factory reset failed.
     */
    data class Failed(val error: String) : ResetResult()

    /**
     * Factory reset requires admin privileges.
     */
    object RequiresAdminPrivileges : ResetResult()
}
