/*
 * Checks what the button for setting the default launcher does. With device-owner rights, it
 * records MainActivity as the persistent preferred HOME activity and then shows home, where an
 * installed app appears. Without rights, it opens the system's home settings.
 */
package fr.selsalin.tvlauncher.feature.defaultlauncher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import fr.selsalin.tvlauncher.LauncherTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DefaultLauncherTest : LauncherTest() {

    /**
     * Requiring a click action picks the button node itself out of the nodes with this text.
     */
    private val setDefault = hasText("Définir comme launcher par défaut") and hasClickAction()

    @Test
    fun `as device owner the button makes MainActivity the persistent HOME activity, then goes home`() {
        makeDeviceOwner()
        grantLauncherPermissions()
        installApp("org.example.player", "Lecteur")
        // A stock launcher is preferred first, so the test shows the app takes HOME even from an
        // existing default.
        installStockLauncherAsDefault()
        launch()

        await(setDefault)
        compose.onNode(setDefault).performClick()
        val filters = mutableListOf<IntentFilter>()
        val activities = mutableListOf<ComponentName>()
        // The shadow fills filters and activities and returns how many persistent preferences this
        // package has set.
        until { shadowOf(packageManager).getPersistentPreferredActivities(filters, activities, app.packageName) > 0 }
        assertEquals(ComponentName(app, "fr.selsalin.tvlauncher.ui.screen.MainActivity"), activities.single())
        assertTrue(filters.single().hasCategory(Intent.CATEGORY_HOME))
        // "Lecteur" is the installed app's label, so seeing it shows the launcher went on to its
        // app list.
        awaitText("Lecteur")
    }

    @Test
    fun `without privileges the button opens the home settings`() {
        grantLauncherPermissions()
        launch()

        await(setDefault)
        compose.onNode(setDefault).performClick()
        // peekNextStartedActivity waits without taking the start off the list, so the next line
        // can still read it.
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /** A device's own launcher, chosen as the default HOME app. */
    private fun installStockLauncherAsDefault() {
        val home = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // installApp already gives the stock activity a LAUNCHER filter. The HOME filter is added
        // to it here.
        val stock = ComponentName(installApp("org.example.stock", "Accueil").packageName, "org.example.stock.Main")
        shadowOf(packageManager).addIntentFilterForActivity(stock, home)
        @Suppress("DEPRECATION")
        packageManager.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(stock), stock)
    }
}
