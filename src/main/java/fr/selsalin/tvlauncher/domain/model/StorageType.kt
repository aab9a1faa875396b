/*
 * Four storage categories that a StorageRoot can be tagged with.
 */
package fr.selsalin.tvlauncher.domain.model

enum class StorageType {
    INTERNAL,
    SD_CARD,
    USB,
    OTHER
}
