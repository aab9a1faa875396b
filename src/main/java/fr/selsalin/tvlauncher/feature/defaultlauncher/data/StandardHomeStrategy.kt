/*
 * Reports whether this package holds a preferred activity, using getPreferredActivities, and
 * cannot change the default itself. setSelfAsDefaultLauncher always returns a Failure with a null
 * reason, which matches canSetProgrammatically returning false. Both privileged strategies call
 * currentState as their fallback.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher.data

import android.content.Context
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultHomeStrategy
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.DefaultLauncherState
import fr.selsalin.tvlauncher.feature.defaultlauncher.domain.SetHomeResult

/**
 * Stratégie standard pour les environnements sans privilèges spéciaux
 * Détecte l'état actuel mais ne peut pas le modifier programmatiquement
 */
class StandardHomeStrategy(
    private val context: Context,
) : DefaultHomeStrategy {

    private val logger = logger()

    override suspend fun setSelfAsDefaultLauncher(): SetHomeResult {
        logger.debug("StandardHomeStrategy cannot set default launcher programmatically")
        return SetHomeResult.Failure(null)
    }

    override suspend fun currentState(): DefaultLauncherState {
        // 1. Cas habituel : déjà choisi comme défaut
        return try {
            val pm = context.packageManager
            val filters = mutableListOf<android.content.IntentFilter>()
            val activities = mutableListOf<android.content.ComponentName>()
            // The lists are filled in place; a null package name asks for the preferred activities
            // of all packages, not only this one.
            pm.getPreferredActivities(filters, activities, null)
            // Any preferred entry from this package counts, whichever intent filter it was
            // registered for.
            val isPref = activities.any { it.packageName == context.packageName }

            if (isPref) {
                logger.debug("Cet APK est le launcher par défaut (PreferredActivities)")
                return DefaultLauncherState.DEFAULT
            }

            // 2. Sinon : journaliser la première activité préférée trouvée
            val resolvedPkg = activities.firstOrNull()?.packageName ?: "aucun"

            logger.debug("Launcher par défaut\u00a0: $resolvedPkg")
            DefaultLauncherState.NOT_DEFAULT
        } catch (e: Throwable) {
            logger.error("currentState() error", e)
            DefaultLauncherState.NOT_DEFAULT
        }
    }

    override fun canSetProgrammatically(): Boolean = false
}
