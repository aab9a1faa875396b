package fr.selsalin.tvlauncher.domain.usecase

import android.content.Context
import android.os.UserManager

/**
 * Valide le code de sortie saisi par l'utilisateur.
 *
 * The code is the device's managed configuration value [EXIT_CODE_KEY] (the application
 * restrictions a device owner or EMM sets), "0000" while none is set.
 */
class ValidateExitCodeUseCase(private val context: Context) {

    private val exitCode: String
        get() = (context.getSystemService(Context.USER_SERVICE) as UserManager)
            .getApplicationRestrictions(context.packageName)
            .getString(EXIT_CODE_KEY, "0000")

    /**
     * Exact match only, so whitespace or extra characters make the input fail.
     */
    operator fun invoke(input: String): Boolean = input == exitCode

    companion object {
        const val EXIT_CODE_KEY = "exit_code"
    }
}
