package fr.selsalin.tvlauncher.app

import android.app.Application
import fr.selsalin.tvlauncher.app.di.appModule
import fr.selsalin.tvlauncher.core.logger.LoggerFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Classe `Application` principale du TV Launcher.
 *
 * Responsabilités :
 * • Journaliser le démarrage de l'application via le [LoggerFactory].
 * • Démarrer Koin avec le graphe de modules global du launcher.
 */
class TvLauncherApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // The logger comes from a static factory, so it works before Koin starts.
        val logger = LoggerFactory.getLogger(this::class.java)
        logger.info("TV Launcher application starting")

        // startKoin throws if called twice, and onCreate runs once per process.
        startKoin {
            androidContext(this@TvLauncherApplication)
            modules(appModule)
        }

        logger.info("Dependency injection configured")
    }
}
