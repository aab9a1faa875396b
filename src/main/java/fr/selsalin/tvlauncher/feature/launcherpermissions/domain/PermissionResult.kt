package fr.selsalin.tvlauncher.feature.launcherpermissions.domain

import android.content.Intent

/**
 * Represents the outcome of a single permission-grant attempt.
 */
sealed class PermissionResult {

    /**
     * The permission was granted successfully.
     */
    object Granted : PermissionResult()

    /**
     * The permission was denied or the grant attempt could not complete.
     *
     * @property reason Optional description of why the grant failed.
     *   Null when no additional detail is available.
     */
    data class Denied(val reason: String? = null) : PermissionResult()

    /**
     * The permission cannot be granted automatically and requires the user to take action.
     *
     * @property intent An optional [Intent] to begin the user action flow.
     */
    data class RequiresUserAction(val intent: Intent? = null) : PermissionResult()

    /**
     * An unexpected error occurred during the grant attempt.
     *
     * @property exception The throwable that was caught during the grant operation.
     */
    data class Error(val exception: Throwable) : PermissionResult()
}
