package fr.selsalin.tvlauncher.domain.usecase

/**
 * Valide le code de sortie saisi par l'utilisateur.
 */
class ValidateExitCodeUseCase {

    private val EXIT_CODE = "0000"

    /**
     * Exact match only, so whitespace or extra characters make the input fail.
     */
    operator fun invoke(input: String): Boolean = input == EXIT_CODE
}
