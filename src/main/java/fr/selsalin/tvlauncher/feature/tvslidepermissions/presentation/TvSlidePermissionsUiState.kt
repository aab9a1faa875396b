package fr.selsalin.tvlauncher.feature.tvslidepermissions.presentation

import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.TvSlidePermission

/**
 * Sealed class définissant tous les états possibles de l'UI des permissions TV Slide.
 */
sealed class TvSlidePermissionsUiState {

    /**
     * État de chargement pendant l'initialisation.
     */
    object Loading : TvSlidePermissionsUiState()

    /**
     * État de succès avec la liste des permissions.
     */
    data class Success(
        val permissions: List<TvSlidePermission>
    ) : TvSlidePermissionsUiState()

    /**
     * État d'erreur avec un message descriptif.
     */
    data class Error(
        val message: String
    ) : TvSlidePermissionsUiState()
}
