/*
 * Checks that home shows apps filed under either the launcher or the leanback launcher category,
 * and that clicking a tile starts its package. The labels come back sorted without regard to case:
 * a case-sensitive order would put "apple" last.
 */
package fr.selsalin.tvlauncher.feature.applist

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.selsalin.tvlauncher.LauncherTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppGridTest : LauncherTest() {

    @Test
    fun `home lists the launchable apps by label and a click launches the app`() {
        installApp("com.example.zoom", "Zoom")
        installApp("com.example.apple", "apple", Intent.CATEGORY_LEANBACK_LAUNCHER)
        installApp("com.example.mango", "Mango")
        grantLauncherPermissions()
        makeDefaultHome()
        launch()

        awaitText("Zoom")
        // Only clickable nodes that carry text are kept, giving the tile labels in tree order.
        val labels = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        assertEquals(listOf("apple", "Mango", "Zoom"), labels)

        for ((label, pkg) in listOf("Mango" to "com.example.mango", "apple" to "com.example.apple")) {
            compose.onNodeWithText(label).performClick()
            // nextStartedActivity takes each recorded start off the list, so every click is
            // checked against its own start.
            assertEquals(pkg, shadowOf(app).nextStartedActivity?.component?.packageName)
        }
    }
}
