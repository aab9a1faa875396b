/*
 * Reads a file as text via the repository; failure comes back inside the returned Result.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.domain.repository.FileSystemRepository

class ReadTextFileUseCase(
    private val repository: FileSystemRepository,
) {
    suspend operator fun invoke(path: String): Result<String> =
        repository.readTextFile(path)
}
