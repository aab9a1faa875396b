/*
 * Suspending pass-through to the file-system repository's storage roots, so it must be called from
 * a coroutine.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.domain.model.StorageRoot
import fr.selsalin.tvlauncher.domain.repository.FileSystemRepository

class GetStorageRootsUseCase(
    private val repository: FileSystemRepository,
) {
    suspend operator fun invoke(): List<StorageRoot> = repository.getStorageRoots()
}
