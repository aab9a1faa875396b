/*
 * Synchronous check, delegated to the repository, of whether a path counts as text.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.domain.repository.FileSystemRepository

class IsTextFileUseCase(
    private val repository: FileSystemRepository,
) {
    operator fun invoke(path: String): Boolean = repository.isTextFile(path)
}
