/*
 * Contract for browsing storage roots and directories and for reading or writing text files; the
 * path-based operations report failure through Result.
 */
package fr.selsalin.tvlauncher.domain.repository

import fr.selsalin.tvlauncher.domain.model.FileItem
import fr.selsalin.tvlauncher.domain.model.StorageRoot

interface FileSystemRepository {
    suspend fun getStorageRoots(): List<StorageRoot>
    suspend fun listDirectory(path: String): Result<List<FileItem>>
    suspend fun readTextFile(path: String): Result<String>
    suspend fun writeTextFile(path: String, content: String): Result<Unit>
    /**
     * The only non-suspending member, so callers can check it synchronously.
     */
    fun isTextFile(path: String): Boolean
}
