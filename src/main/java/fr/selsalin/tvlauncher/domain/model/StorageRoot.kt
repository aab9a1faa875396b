/*
 * Names a storage location by its path and tags it with a StorageType.
 */
package fr.selsalin.tvlauncher.domain.model

data class StorageRoot(
    val name: String,
    val path: String,
    val type: StorageType
)
