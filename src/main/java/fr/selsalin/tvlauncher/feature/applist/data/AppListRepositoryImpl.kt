/*
 * Lists launchable apps and starts them through the PackageManager. observeApps queries both
 * launcher categories, drops this app's own package, keeps one entry per package, loads labels and
 * icons, sorts them and emits once on the IO dispatcher. launch resolves a launch intent and
 * starts it as a new task, logging and rethrowing any failure.
 */
package fr.selsalin.tvlauncher.feature.applist.data

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import fr.selsalin.tvlauncher.core.logger.Logger
import fr.selsalin.tvlauncher.core.logger.logger
import fr.selsalin.tvlauncher.feature.applist.domain.AppInfo
import fr.selsalin.tvlauncher.feature.applist.domain.AppListRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Implémentation Android de [AppListRepository].
 *
 * Charge les applications ayant une activité lançable, excluant le launcher lui-même, et fournit
 * leur icône en [ImageBitmap].
 */
class AppListRepositoryImpl(
    private val context: Context,
) : AppListRepository {

    private val logger: Logger = logger()

    /**
     * Cold flow that emits exactly one list and then completes. Apps installed later appear only
     * on a new collection.
     */
    override fun observeApps(): Flow<List<AppInfo>> = flow {
        logger.debug("Loading installed applications")

        val packageManager = context.packageManager
        val appList = mutableListOf<AppInfo>()

        val selfPackage = context.packageName

        // On charge à la fois les applications "Mobile" (LAUNCHER) et "Android TV" (LEANBACK_LAUNCHER)
        val mobileIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val tvIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        }

        val mobileApps = packageManager.queryIntentActivities(mobileIntent, 0)
        val tvApps = packageManager.queryIntentActivities(tvIntent, 0)

        // Mobile results come first, so a package found by both queries keeps its LAUNCHER
        // activity.
        val activities = (mobileApps + tvApps)
            .filter { it.activityInfo.packageName != selfPackage }
            .distinctBy { it.activityInfo.packageName } // Évite les doublons si une app est les deux

        logger.debug("Found ${activities.size} launchable applications")

        // An exception for one entry skips that app only, so the emitted list can be shorter than
        // the count logged above.
        activities.forEach { resolveInfo ->
            try {
                val packageName = resolveInfo.activityInfo.packageName
                val label = resolveInfo.loadLabel(packageManager).toString()
                val drawable = resolveInfo.loadIcon(packageManager)

                appList += AppInfo(
                    packageName = packageName,
                    label = label,
                    icon = drawable.toImageBitmap(),
                )
            } catch (e: Exception) {
                logger.error("Error loading app info for ${resolveInfo.activityInfo.packageName}", e)
                // Continue avec les autres apps plutôt que de planter
            }
        }

        // Lowercasing makes the order case-insensitive, e.g. "apps" sorts before "Browser".
        val sortedApps = appList.sortedBy { it.label.lowercase() }
        logger.debug("Loaded ${sortedApps.size} applications successfully")

        emit(sortedApps)
    }.flowOn(Dispatchers.IO)

    override suspend fun launch(packageName: String) {
        logger.debug("Launching application: $packageName")

        try {
            // The leanback intent is used only when the package has no standard launch intent.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
                ?: context.packageManager.getLeanbackLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                // NEW_TASK lets startActivity run from a context that is not an Activity.
                // CLEAR_TOP removes activities above an existing instance of the target.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(launchIntent)
                logger.info("Successfully launched $packageName")
            } else {
                logger.error("No launch intent found for package: $packageName")
                throw IllegalArgumentException("Application $packageName cannot be launched")
            }
        } catch (e: Exception) {
            // This also catches the IllegalArgumentException above, so that case is logged twice
            // before it reaches the caller.
            logger.error("Failed to launch $packageName", e)
            throw e
        }
    }

    /**
     * Reuses a BitmapDrawable's own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap.
     */
    private fun Drawable.toImageBitmap(): ImageBitmap {
        if (this is BitmapDrawable) {
            return bitmap.asImageBitmap()
        }
        // Drawables without an intrinsic size report -1, so each side falls back to 1 pixel.
        // createBitmap rejects zero or negative sizes.
        val width = intrinsicWidth.takeIf { it > 0 } ?: 1
        val height = intrinsicHeight.takeIf { it > 0 } ?: 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap.asImageBitmap()
    }
}
