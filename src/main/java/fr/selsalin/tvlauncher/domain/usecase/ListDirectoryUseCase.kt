/*
 * Lists a directory's entries through the repository and passes its Result back, so callers handle
 * failure themselves.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.domain.model.FileItem
import fr.selsalin.tvlauncher.domain.repository.FileSystemRepository

class ListDirectoryUseCase(
    private val repository: FileSystemRepository,
) {
    suspend operator fun invoke(path: String): Result<List<FileItem>> =
        repository.listDirectory(path)
}
