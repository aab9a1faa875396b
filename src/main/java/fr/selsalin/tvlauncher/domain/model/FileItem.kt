/*
 * Describes a file or directory; size and lastModified default to 0.
 */
package fr.selsalin.tvlauncher.domain.model

data class FileItem(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long = 0L,
    val lastModified: Long = 0L
)
