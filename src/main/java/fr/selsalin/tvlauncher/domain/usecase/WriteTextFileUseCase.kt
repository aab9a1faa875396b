/*
 * Writes text content to a path through the repository; success or failure is reported through the
 * returned Result.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.domain.repository.FileSystemRepository

class WriteTextFileUseCase(
    private val repository: FileSystemRepository,
) {
    suspend operator fun invoke(path: String, content: String): Result<Unit> =
        repository.writeTextFile(path, content)
}
