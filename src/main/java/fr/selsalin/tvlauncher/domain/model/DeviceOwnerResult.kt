package fr.selsalin.tvlauncher.domain.model

/**
 * Résultat typé des opérations nécessitant les droits Device Owner.
 */
sealed class DeviceOwnerResult<out T> {
    data class Success<T>(val data: T) : DeviceOwnerResult<T>()
    /**
     * Typed as Nothing, so this fits any DeviceOwnerResult<T> because T is declared out.
     */
    data class Error(val message: String, val exception: Exception? = null) : DeviceOwnerResult<Nothing>()
    data object NotDeviceOwner : DeviceOwnerResult<Nothing>()
}
