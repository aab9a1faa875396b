package fr.selsalin.tvlauncher.feature.installer.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import fr.selsalin.tvlauncher.core.logger.logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Standard installation strategy using implicit intent to launch Android package installer.
 *
 * This strategy is used when:
 * - No silent installation privileges (no root, not Device Owner)
 * - User must approve installation via system dialog
 *
 * @property context Application context
 */
class StandardInstallStrategy(
    private val context: Context,
) : InstallerStrategy {
    private val logger = logger()

    override suspend fun install(apkPath: String) =
        withContext(Dispatchers.IO) {
            logger.info("Starting standard APK installation: $apkPath")

            val file = File(apkPath)
            if (!file.exists()) {
                throw IllegalArgumentException("APK file not found: $apkPath")
            }

            // Throws IllegalArgumentException if the file is outside the provider's configured
            // paths or the authority doesn't match the manifest.
            val uri =
                FileProvider.getUriForFile(
                    context,
                    FILE_PROVIDER_AUTHORITY,
                    file,
                )

            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // This is required when context is not an Activity, such as the application
                    // context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Lets the installer read the content URI without holding storage permission.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

            try {
                // Returns once the installer opens. Whether the user accepts, and the install
                // result, are never reported back.
                context.startActivity(intent)
                logger.info("Package installer launched successfully")
            } catch (e: Exception) {
                logger.error("Failed to launch package installer", e)
                throw e
            }
        }

    companion object {
        private const val FILE_PROVIDER_AUTHORITY = "fr.selsalin.tvlauncher.fileprovider"
    }
}
