/*
 * Tests the launcher's own permissions screen and the LauncherPermissionRepository behind it, in a
 * standard environment, as device owner and through the strategies directly. The screen marks each
 * permission granted or refused by content description, and offers a grant button only where the
 * user can act. The privileged permissions are listed only as device owner, where they are granted
 * through this app's admin and not through the UI.
 */
package fr.selsalin.tvlauncher.feature.launcherpermissions

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.LauncherPermissionRepositoryImpl
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.RootStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.StandardStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.canRequestThroughUI
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermission
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermissionRepository
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionResult
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test here runs on a 960 by 1000 dp screen, so the row counts below are taken at one fixed
 * size.
 */
@Config(qualifiers = "w960dp-h1000dp")
class LauncherPermissionsTest : LauncherTest() {

    /**
     * Denied in the device-owner test, which is why four rows there are marked refused.
     */
    private val privileged = arrayOf(
        Manifest.permission.PACKAGE_USAGE_STATS,
        Manifest.permission.DELETE_PACKAGES,
        Manifest.permission.INSTALL_PACKAGES,
        Manifest.permission.WRITE_SECURE_SETTINGS,
    )

    @Test
    fun `the permissions screen shows each state and sends a grant to the unknown-sources settings`() {
        grantLauncherPermissions()
        // Leaves exactly one permission refused, installing unknown apps, against six granted.
        shadowOf(packageManager).setCanRequestPackageInstalls(false)
        launch()

        awaitText("Installation d'applications")
        compose.onAllNodesWithContentDescription("Permission accordée").assertCountEquals(6)
        compose.onAllNodesWithContentDescription("Permission refusée").assertCountEquals(1)
        // Usage statistics is listed only for a device owner, so it is absent here.
        compose.onNodeWithText("Statistiques d'usage").assertDoesNotExist()
        compose.onNodeWithText("Accorder").performClick()
        until { shadowOf(app).peekNextStartedActivity() != null }
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The grant opens the unknown-sources settings for the launcher's own package.
        assertEquals(Uri.parse("package:fr.selsalin.tvlauncher"), settings.data)

        compose.onNodeWithText("Continuer").performClick()
        // Continuing from the permissions screen reaches home, recognised by its content
        // description.
        await(hasContentDescription("TV Launcher"))
    }

    @Test
    fun `as device owner the privileged permissions are listed, without a grant button, and granted through this app's admin`() {
        // Another app's admin, active and listed first, cannot grant this app's permissions.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName("org.example.mdm", "org.example.mdm.Admin"))
        makeDeviceOwner()
        grantLauncherPermissions()
        // Applied after grantLauncherPermissions, so that only these four are refused.
        shadowOf(app).denyPermissions(*privileged)
        launch()

        awaitText("Statistiques d'usage")
        compose.onAllNodesWithContentDescription("Permission refusée").assertCountEquals(4)
        // No grant button is shown, because these are granted through the admin and never by the
        // user.
        compose.onAllNodesWithText("Accorder").assertCountEquals(0)
        val repository = koin.get<LauncherPermissionRepository>()
        // Succeeds although another active admin is listed first, because the grant goes through
        // this app's own admin component.
        assertEquals(PermissionResult.Granted, runBlocking { repository.requestPermission(Manifest.permission.PACKAGE_USAGE_STATS) })
    }

    @Test
    fun `a privileged permission is never offered and is denied in a standard environment`() {
        val usage = LauncherPermission(Manifest.permission.PACKAGE_USAGE_STATS, "", "", PermissionState.DENIED)
        // Even under RootStrategy, a privileged permission is not offered in the UI.
        assertFalse(usage.canRequestThroughUI(RootStrategy(app)))
        val repository = LauncherPermissionRepositoryImpl(app, StandardStrategy(app))
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)

        runBlocking {
            assertTrue(repository.requestPermission(usage.permission) is PermissionResult.Denied)
            // A permission that is already held comes back as Granted from the standard strategy.
            assertEquals(PermissionResult.Granted, repository.requestPermission(Manifest.permission.INTERNET))
        }
    }
}
