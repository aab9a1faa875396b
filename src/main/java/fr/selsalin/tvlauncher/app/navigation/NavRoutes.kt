package fr.selsalin.tvlauncher.app.navigation

/**
 * Constantes pour les chemins de navigation en chaîne de texte (String routes),
 * utilisées comme clés par le NavHost.
 */
object NavRoutes {
    /**
     * NavHost matches these exact strings, so each must stay unique across routes.
     */
    const val SPLASH              = "splash"
    const val PERMISSIONS         = "permissions"
    const val DEFAULT_LAUNCHER    = "default_launcher"
    const val HOME                = "home"
    const val TVSLIDE_PERMISSIONS = "tvslide_permissions"
}
