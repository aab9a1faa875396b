/*
 * Tests the splash routing: which screen follows the splash given the launcher's permissions, its
 * default-home status and the stored installer status, and how long the splash stays. Two tests
 * run the whole activity and time it with SystemClock. The third builds SplashViewModel directly
 * with a permission repository that throws, to check the fallback route.
 */
package fr.selsalin.tvlauncher.feature.splash

import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.core.preferences.InstallerStatus
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.StateStore
import fr.selsalin.tvlauncher.feature.defaultlauncher.data.LauncherDefaultRepositoryImpl
import fr.selsalin.tvlauncher.feature.defaultlauncher.data.StandardHomeStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermission
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.LauncherPermissionRepository
import fr.selsalin.tvlauncher.feature.launcherpermissions.domain.PermissionResult
import fr.selsalin.tvlauncher.feature.splash.presentation.SplashUiState
import fr.selsalin.tvlauncher.feature.splash.presentation.SplashViewModel
import kotlinx.coroutines.flow.Flow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashTest : LauncherTest() {

    @Test
    fun `the splash leads through missing permissions, then the missing default, to home`() {
        installApp("org.example.player", "Lecteur")
        val start = SystemClock.uptimeMillis()
        val scenario = launch()

        awaitText("Permissions du launcher")
        // The splash is held for at least two seconds when setup is still needed.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000)
        grantLauncherPermissions()
        compose.onNodeWithText("Continuer").performClick()
        // Matched as a substring, because only part of the screen's text is given here.
        awaitText("Définir comme launcher par défaut", substring = true)
        makeDefaultHome()
        compose.onNodeWithText("Continuer").performClick()
        // The installed app's label shows that home has been reached and lists apps.
        awaitText("Lecteur")

        // Home is alone on the stack: Back leaves the app rather than showing a splash again.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }

    @Test
    fun `a completed install goes home at once, with nothing else set up`() {
        save(PreferenceKeys.Installer.STATE, StateStore.encodeInstallerStatus(InstallerStatus.COMPLETED))
        val start = SystemClock.uptimeMillis()
        launch()

        // Home hands over at once to TvSlide's permissions, which only home opens.
        awaitText("Permissions TvSlide")
        // With the install stored as completed, the splash hands over in under two seconds.
        assertTrue(SystemClock.uptimeMillis() - start < 2000)
    }

    @Test
    fun `an error while evaluating falls back to the permissions screen`() {
        // getCurrentPermissions throws; the other members throw if they are called, and
        // refreshPermissions does nothing.
        val failing = object : LauncherPermissionRepository {
            override fun observePermissions(): Flow<List<LauncherPermission>> = error("unused")
            override suspend fun getCurrentPermissions(): List<LauncherPermission> = error("boom")
            override suspend fun refreshPermissions() = Unit
            override suspend fun requestPermission(permission: String): PermissionResult = error("unused")
        }
        // The last dependency is whatever Koin binds for that parameter type.
        val viewModel = SplashViewModel(failing, LauncherDefaultRepositoryImpl(app, StandardHomeStrategy(app)), koin.get())

        viewModel.evaluate()
        // Waits for evaluate to move the state off Idle, because the work runs asynchronously.
        until { viewModel.uiState.value != SplashUiState.Idle }
        assertEquals(SplashUiState.NavigatePermissions, viewModel.uiState.value)
    }
}
