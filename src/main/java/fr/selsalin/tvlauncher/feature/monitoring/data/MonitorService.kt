/*
 * Runs an Android service that does nothing beyond logging its create, start and destroy events;
 * it refuses binding and asks to be restarted if the system kills it.
 */
package fr.selsalin.tvlauncher.feature.monitoring.data

import android.app.Service
import android.content.Intent
import android.os.IBinder

import fr.selsalin.tvlauncher.core.logger.logger

internal class MonitorService : Service() {
    private val logger = logger()

    override fun onCreate() {
        super.onCreate()
        logger.info("Monitor service created")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.info("Monitor service started")
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.info("Monitor service destroyed")
    }
}
