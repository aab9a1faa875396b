package fr.selsalin.tvlauncher.core.logger

/**
 * Interface abstraite pour le logging du projet
 * Permet de découpler le code métier de Android.Log
 * Chaque méthode gère les différents niveaux de logs
 */
interface Logger {
    /**
     * Throwable defaults to null, so callers may log a message alone, and every implementation
     * must accept null.
     */
    fun debug(message: String, throwable: Throwable? = null)
    fun info(message: String, throwable: Throwable? = null)
    fun warning(message: String, throwable: Throwable? = null)
    fun error(message: String, throwable: Throwable? = null)
}
