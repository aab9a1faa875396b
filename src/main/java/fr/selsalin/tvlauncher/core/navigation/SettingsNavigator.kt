package fr.selsalin.tvlauncher.core.navigation

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast

/**
 * Device-agnostic settings navigation helper.
 * 
 * Opens system settings compatible with all devices:
 * - Android TV: Opens TvSettings (com.android.tv.settings.MainSettings)
 * - Phone/Tablet: Opens standard Android Settings
 * 
 * Detection is heuristic-based and safe:
 * - Uses UiModeManager to detect TV mode
 * - Always validates intent resolution before launching
 * - Falls back to standard Settings if TvSettings unavailable
 */
class SettingsNavigator(private val context: Context) {

    /**
     * Opens Settings activity appropriate for the current device.
     * 
     * Automatically detects device type and opens:
     * - TVSettings on Android TV devices
     * - Standard Settings on phones/tablets
     * 
     * Shows error toast if no settings activity can be opened.
     */
    fun openSettings() {
        // On TV, the explicit TvSettings component is used when it resolves. Otherwise the generic
        // ACTION_SETTINGS intent lets the system choose.
        val intent = if (isAndroidTV()) {
            createTvSettingsIntent() ?: createStandardSettingsIntent()
        } else {
            createStandardSettingsIntent()
        }

        try {
            // Attempt to launch the intended settings activity
            if (intent.resolveActivity(context.packageManager) != null) {
                // NEW_TASK is needed because this context may not be an Activity. Starting an
                // activity from a non-Activity context without it throws.
                context.startActivity(
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } else {
                // Fallback: try standard settings if TvSettings failed
                val fallbackIntent = createStandardSettingsIntent()
                // This branch runs only when the chosen intent resolved to nothing. The generic
                // settings intent is tried before showing the error.
                if (fallbackIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(
                        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } else {
                    // No settings activity available
                    showError()
                }
            }
        } catch (e: Exception) {
            // startActivity can still throw after resolving succeeds. Any exception ends in the
            // toast instead of a crash.
            showError()
        }
    }

    /**
     * Detects if the device is running Android TV/Google TV.
     * 
     * Uses UiModeManager.currentModeType:
     * - Checks if current mode is Configuration.UI_MODE_TYPE_TELEVISION
     * 
     * Returns: true if TV mode is active, false otherwise
     */
    private fun isAndroidTV(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The safe cast and ?. mean a missing UiModeManager counts as not TV.
        if (uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }

        // If UiModeManager is unavailable or inconclusive, we default to NOT TV
        return false
    }

    /**
     * Creates Intent to open Android TV settings.
     * 
     * Target: com.android.tv.settings/com.android.tv.settings.MainSettings
     * 
     * Returns the standard settings intent if TvSettings does not resolve.
     */
    private fun createTvSettingsIntent(): Intent? {
        // setClassName restricts the intent to the TvSettings package. takeIf drops it when that
        // activity is not installed, and the plain action is returned instead.
        return Intent(Settings.ACTION_SETTINGS).apply {
            // Target the TVSettings package specifically
            setClassName("com.android.tv.settings", "com.android.tv.settings.MainSettings")
        }.takeIf { it.resolveActivity(context.packageManager) != null }
            ?: Intent(Settings.ACTION_SETTINGS) // Fallback to standard settings if TvSettings fails
    }

    /**
     * Creates Intent to open standard Android settings.
     * 
     * Uses Settings.ACTION_SETTINGS, which is valid on phones, tablets and TVs.
     */
    private fun createStandardSettingsIntent(): Intent {
        return Intent(Settings.ACTION_SETTINGS)
    }

    /**
     * Shows an error toast when settings cannot be opened.
     */
    private fun showError() {
        Toast.makeText(context, "Unable to open settings", Toast.LENGTH_SHORT).show()
    }
}
