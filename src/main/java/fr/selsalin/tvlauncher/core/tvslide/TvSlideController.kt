/*
 * Starts and restarts the TvSlide app from the launcher, and MonitoringManager calls it when
 * TvSlide has to be brought back. Launching first tries an explicit component intent and falls
 * back to the package's launch intent. A restart kills the package's background processes, sleeps
 * 500 ms on the caller's thread, then relaunches. Each public method checks the install again
 * before acting. Failures are caught and logged rather than thrown, so callers get no success
 * signal.
 */
package fr.selsalin.tvlauncher.core.tvslide

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

/**
 * Controls the TvSlide application's lifecycle
 */
class TvSlideController(private val context: Context) {

    companion object {
        private const val TAG = "TvSlideController"

        /**
         * The package and activity together form the explicit ComponentName used in
         * launchTvSlideActivity.
         */
        const val TVSLIDE_PACKAGE = "com.wildcopper.tvslide4droid"
        const val TVSLIDE_ACTIVITY = "com.wildcopper.tvslide4droid.TVSlideActivity"
    }

    /**
     * Check if TvSlide is installed
     */
    fun isTvSlideInstalled(): Boolean {
        return try {
            // Only existence matters: flags 0 ask for no extra info, and an absent package throws
            // NameNotFoundException.
            context.packageManager.getPackageInfo(TVSLIDE_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(TAG, "TvSlide is not installed")
            false
        }
    }

    /**
     * Start TvSlide if it's installed
     */
    fun startTvSlideIfNeeded() {
        if (!isTvSlideInstalled()) {
            Log.w(TAG, "startTvSlideIfNeeded: TvSlide not installed, skipping")
            return
        }

        try {
            Log.i(TAG, "startTvSlideIfNeeded: Starting TvSlide")
            launchTvSlideActivity()
        } catch (e: Exception) {
            Log.e(TAG, "startTvSlideIfNeeded: Failed to start TvSlide", e)
        }
    }

    /**
     * Restart TvSlide completely
     */
    fun restartTvSlide() {
        if (!isTvSlideInstalled()) {
            Log.w(TAG, "restartTvSlide: TvSlide not installed, skipping")
            return
        }

        try {
            Log.i(TAG, "restartTvSlide: Killing TvSlide process")
            // killBackgroundProcesses only affects the package's background processes, and its own
            // exceptions are swallowed inside killTvSlideProcess.
            killTvSlideProcess()

            // Wait before relaunching
            Thread.sleep(500)

            // Reached after the 500 ms sleep, which blocks whatever thread called restartTvSlide.
            Log.i(TAG, "restartTvSlide: Relaunching TvSlide")
            launchTvSlideActivity()
        } catch (e: Exception) {
            Log.e(TAG, "restartTvSlide: Failed to restart TvSlide", e)
        }
    }

    /**
     * Launch the TvSlide activity
     */
    private fun launchTvSlideActivity() {
        try {
            val intent = Intent().apply {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                // CLEAR_TOP closes any activities above an existing TVSlideActivity in its task.
                component = ComponentName(TVSLIDE_PACKAGE, TVSLIDE_ACTIVITY)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // Check if activity exists
            if (intent.resolveActivity(context.packageManager) != null) {
                // Only reached when resolveActivity found a matching activity, so a renamed or
                // missing activity class goes to the fallback branch.
                context.startActivity(intent)
                Log.i(TAG, "launchTvSlideActivity: Successfully launched TvSlide")
            } else {
                Log.w(TAG, "launchTvSlideActivity: Explicit intent failed, trying launch intent")

                // Try launch intent as fallback
                val launchIntent = context.packageManager
                    .getLaunchIntentForPackage(TVSLIDE_PACKAGE)

                // getLaunchIntentForPackage returns null when the package declares no launchable
                // entry.
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(launchIntent)
                    Log.i(TAG, "launchTvSlideActivity: Launched via package launch intent")
                } else {
                    Log.e(TAG, "launchTvSlideActivity: No launch intent available")
                }
            }
        } catch (e: Exception) {
            // Catching here means that any start failure is logged and never reaches the callers'
            // own catch blocks.
            Log.e(TAG, "launchTvSlideActivity: Failed to launch", e)
        }
    }

    /**
     * Kill the TvSlide process
     */
    private fun killTvSlideProcess() {
        try {
            // A failed lookup or cast is caught below, so the restart still goes on to the
            // relaunch.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.killBackgroundProcesses(TVSLIDE_PACKAGE)
            Log.i(TAG, "killTvSlideProcess: Sent kill signal to TvSlide")
        } catch (e: Exception) {
            Log.e(TAG, "killTvSlideProcess: Failed to kill process", e)
        }
    }
}
