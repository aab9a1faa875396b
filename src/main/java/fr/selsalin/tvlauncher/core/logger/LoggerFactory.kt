package fr.selsalin.tvlauncher.core.logger

/**
 * Singleton Factory pour créer des Logger avec un tag cohérent
 * Préfixe tous les logs avec "TVLauncher-" pour filtrer facilement dans logcat
 * Une seule responsabilité = créer et retourner une instance de Logger
 */
object LoggerFactory {
    private const val BASE_TAG = "TVLauncher"

    /**
     * Créer un Logger pour une classe donnée
     * Utilise le nom simple de la classe comme tag
     */
    fun getLogger(clazz: Class<*>): Logger {
        // Tag is the base plus the simple name, e.g. MyRepository gives "TVLauncher-MyRepository".
        // Same-named classes in different packages share one tag.
        return AndroidLogger("$BASE_TAG-${clazz.simpleName}")
    }

    /**
     * Créer un Logger avec un tag personnalisé
     * Utile pour les logs globaux ou sans classe spécifique
     */
    fun getLogger(customTag: String): Logger {
        return AndroidLogger("$BASE_TAG-$customTag")
    }
}

/**
 * Extension pour créer rapidement un Logger dans une classe
 * Utilise le nom de la classe comme tag automatiquement
 *
 * Exemple:
 *   class MyRepository {
 *       private val logger = logger()
 *       logger.info("Repository initialized")
 *   }
 */
fun Any.logger(): Logger {
    // Uses the receiver's runtime class, so a subclass instance logs under the subclass name.
    return LoggerFactory.getLogger(this::class.java)
}
