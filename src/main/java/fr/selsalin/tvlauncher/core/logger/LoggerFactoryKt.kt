@file:JvmName("LoggerFactoryKt")

package fr.selsalin.tvlauncher.core.logger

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
