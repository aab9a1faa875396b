package fr.selsalin.tvlauncher.feature.installer.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import fr.selsalin.tvlauncher.core.logger.logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Silent installation strategy using PackageInstaller API.
 *
 * This strategy is used for:
 * - Device Owner
 * - Root
 *
 * @property context Application context
 */
class SilentInstallStrategy(
    private val context: Context,
) : InstallerStrategy {
    private val logger = logger()

    override suspend fun install(apkPath: String) =
        withContext(Dispatchers.IO) {
            logger.info("Starting silent APK installation: $apkPath")

            val file = File(apkPath)
            if (!file.exists()) {
                throw IllegalArgumentException("APK file not found: $apkPath")
            }

            val packageInstaller = context.packageManager.packageInstaller
            val params =
                PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                )

            var sessionId = -1
            try {
                sessionId = packageInstaller.createSession(params)
                val session = packageInstaller.openSession(sessionId)

                // Write APK data to session
                session.use { s ->
                    val out = s.openWrite("package", 0, file.length())
                    out.use { o ->
                        file.inputStream().use { input ->
                            input.copyTo(o)
                        }
                        // Flushes the written bytes to disk before the stream closes and the
                        // session is committed.
                        s.fsync(o)
                    }

                    // Prepare commit callback
                    val intent =
                        Intent().apply {
                            action = "fr.selsalin.tvlauncher.INSTALL_COMPLETE"
                            // A mutable PendingIntent must name its target package (Android 14+).
                            setPackage(context.packageName)
                        }
                    // Using sessionId as the request code gives each session its own
                    // PendingIntent. FLAG_UPDATE_CURRENT only replaces one with the same id.
                    // FLAG_MUTABLE lets the installer fill in EXTRA_STATUS, which an immutable
                    // PendingIntent would drop; Android 12 and later require one of the two flags.
                    val pendingIntent =
                        PendingIntent.getBroadcast(
                            context,
                            sessionId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                        )

                    // Commit returns immediately. The install outcome arrives later through the
                    // INSTALL_COMPLETE broadcast, not here.
                    s.commit(pendingIntent.intentSender)
                }

                logger.info("Silent installation session committed successfully")
            } catch (e: Exception) {
                logger.error("Silent installation failed", e)
                // A session that could not be written or committed is dropped with its staged data.
                if (sessionId != -1) runCatching { packageInstaller.abandonSession(sessionId) }
                // The error is rethrown so the caller still sees it after logging.
                throw e
            }
        }
}
