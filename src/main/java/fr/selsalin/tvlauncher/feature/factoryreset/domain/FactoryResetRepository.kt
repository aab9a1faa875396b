package fr.selsalin.tvlauncher.feature.factoryreset.domain

/**
 * Interface for factory reset operations.
 *
 * Provides methods to:
 * - Check if factory reset is available
 * - Perform a factory reset
 * - Schedule a factory reset
 */
interface FactoryResetRepository {

    /**
     * Checks if factory reset is available on this device.
     *
     * @return true if factory reset can be performed, false otherwise
     */
    suspend fun isFactoryResetAvailable(): Boolean

    /**
     * Performs an immediate factory reset.
     *
     * This will erase all user data and settings from the device.
     *
     * @param preserveExternalStorage Whether to preserve external storage (SD card, USB)
     * @return ResetResult indicating success or failure
     */
    suspend fun performFactoryReset(preserveExternalStorage: Boolean = false): ResetResult

    /**
     * Schedules a factory reset for a future time.
     *
     * @param delayMinutes Delay in minutes before performing the reset
     * @return ResetResult indicating scheduling success or failure
     */
    suspend fun scheduleFactoryReset(delayMinutes: Int): ResetResult
}
