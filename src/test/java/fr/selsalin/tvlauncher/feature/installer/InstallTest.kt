/*
 * Tests the launcher's install of the tvSlide APK under Robolectric, driving it through the home
 * screen, through the InstallerRepository taken from Koin, and through the install strategies
 * directly. Each test reads progress in two places: the first value of the repository's
 * install-state flow, and the status stored under the installer state preference, decoded by
 * StateStore. As device owner the install goes through a PackageInstaller session, and the test
 * delivers that session's result by hand. Without privileges the system installer is opened with
 * an ACTION_VIEW intent, and a package-added broadcast completes the install. The helpers that
 * drain started activities consume them, so each call sees only the starts since the previous
 * call.
 */
package fr.selsalin.tvlauncher.feature.installer

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.core.preferences.InstallerStatus
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.core.preferences.StateStore
import fr.selsalin.tvlauncher.feature.installer.data.SilentInstallStrategy
import fr.selsalin.tvlauncher.feature.installer.data.StandardInstallStrategy
import fr.selsalin.tvlauncher.feature.installer.domain.InstallState
import fr.selsalin.tvlauncher.feature.installer.domain.InstallerRepository
import fr.selsalin.tvlauncher.feature.installer.domain.StartInstallUseCase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InstallTest : LauncherTest() {

    private val tvSlide = "com.wildcopper.tvslide4droid"
    private val installComplete = "fr.selsalin.tvlauncher.INSTALL_COMPLETE"
    private val confirmInstall = "android.content.pm.action.CONFIRM_INSTALL"
    /**
     * A getter, so the path is rebuilt from the current app on every use; startHomeWithApk writes
     * three bytes there so that the file exists, and the missing-APK test never writes it.
     */
    private val apk get() = File(app.cacheDir, "tvslide.apk")
    /**
     * Looked up on each use, so every call gets whatever Koin currently binds.
     */
    private val installer get() = koin.get<InstallerRepository>()

    /**
     * The order matters: permissions and the default home are set up, and the APK is on disk,
     * before launch, so the home screen that opens can start the install.
     */
    private fun startHomeWithApk() {
        grantLauncherPermissions()
        makeDefaultHome()
        apk.writeBytes(byteArrayOf(1, 2, 3))
        launch()
    }

    /**
     * Takes the flow's first emission as the current install state.
     */
    private fun state() = runBlocking { installer.observeInstallState().first() }

    private fun persistedStatus() = runBlocking {
        StateStore.decodeInstallerStatus(koin.get<PreferencesManager>().observeString(PreferenceKeys.Installer.STATE).first())
    }

    /**
     * Lets Compose finish pending work before each check, so UI-driven state changes have been
     * applied by the time the condition is read.
     */
    private fun untilUi(condition: () -> Boolean) = until { compose.waitForIdle(); condition() }

    /**
     * Pops every started activity until the queue is empty and keeps only ACTION_VIEW ones;
     * popping consumes them, so a later call sees only newer starts.
     */
    private fun startedInstallerIntents() =
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    /**
     * Delivers the status the system fills into a committed session's PendingIntent (Robolectric's
     * setSessionSucceeds sends it without EXTRA_STATUS, and setSessionFails not at all).
     */
    private fun reportSession(sessionId: Int, status: Int) {
        // FLAG_NO_CREATE returns only an existing PendingIntent with the same request code and an
        // equal intent, so a non-null result proves the session was committed with sessionId as
        // its request code; a fill-in intent is only merged into a mutable PendingIntent.
        val committed = PendingIntent.getBroadcast(
            app, sessionId, Intent(installComplete).setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        assertNotNull("no session committed with the INSTALL_COMPLETE PendingIntent", committed)
        // The fill-in intent adds EXTRA_STATUS to the committed broadcast, as the system would.
        committed.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
    }

    @Test
    fun `as device owner a committed session that succeeds completes the install`() {
        makeDeviceOwner()
        startHomeWithApk()

        // Robolectric reports the commit without a status, which reads as a failure: let it settle first.
        untilUi { state() is InstallState.Error && persistedStatus() == InstallerStatus.ERROR }
        // single() also asserts that exactly one session was created.
        reportSession(packageManager.packageInstaller.allSessions.single().sessionId, PackageInstaller.STATUS_SUCCESS)

        awaitText("Installation réussie")
        until { persistedStatus() == InstallerStatus.COMPLETED }
    }

    @Test
    fun `without privileges the system installer opens the APK and TvSlide being added completes the install`() {
        startHomeWithApk()

        // Kept outside the lambda because the drain consumes the intents, so the list the
        // condition saw has to be held here.
        var intents = emptyList<Intent>()
        untilUi { startedInstallerIntents().also { intents = it }.isNotEmpty() }
        val view = intents.single()
        // The APK is shared as a content URI from the app's FileProvider, not as a file path.
        assertEquals("content", view.data!!.scheme)
        assertEquals("fr.selsalin.tvlauncher.fileprovider", view.data!!.authority)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals(InstallState.InProgress, state())

        installApp(tvSlide, "TvSlide")
        // Sent by hand so the install-complete path runs on the package-added broadcast alone.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$tvSlide")))

        until { state() == InstallState.Completed && persistedStatus() == InstallerStatus.COMPLETED }
    }

    @Test
    fun `with TvSlide installed or no APK nothing starts`() {
        installApp(tvSlide, "TvSlide")
        startHomeWithApk()
        awaitText("TvSlide")
        // Gives any delayed install start a second of time in which to show up before the checks.
        advance(1_000)

        assertTrue(startedInstallerIntents().isEmpty())
        assertEquals(InstallState.NotStarted, state())

        shadowOf(packageManager).deletePackage(tvSlide)
        apk.delete()
        // With the package removed and the APK deleted, the use case returns false and starts
        // nothing.
        assertFalse(runBlocking { koin.get<StartInstallUseCase>()() })
        assertTrue(startedInstallerIntents().isEmpty())
        assertEquals(InstallState.NotStarted, state())
    }

    @Test
    fun `a missing APK or a failed session ends the install in Error, one awaiting the user opens the confirmation`() {
        val missing = apk.absolutePath
        // The APK was never written in this test, so both strategies get a path to a file that
        // does not exist.
        for (strategy in listOf(SilentInstallStrategy(app), StandardInstallStrategy(app))) {
            val error = runCatching { runBlocking { strategy.install(missing) } }.exceptionOrNull()
            assertTrue("$strategy: $error", error is IllegalArgumentException)
        }
        runBlocking { installer.startInstall() }
        // The repository surfaces the strategy's IllegalArgumentException as the Error state's
        // exception.
        assertTrue((state() as InstallState.Error).exception is IllegalArgumentException)

        // Cancelling resets the state to NotStarted before the system's broadcasts are replayed.
        runBlocking { installer.cancelInstall() }
        app.sendBroadcast(Intent(installComplete).setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent(confirmInstall)))
        advance(200)
        assertEquals(InstallState.NotStarted, state())
        // A PENDING_USER_ACTION status starts the intent carried in EXTRA_INTENT and leaves the
        // state at NotStarted.
        assertEquals(confirmInstall, shadowOf(app).nextStartedActivity.action)
        app.sendBroadcast(Intent(installComplete).setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        until { state() is InstallState.Error && persistedStatus() == InstallerStatus.ERROR }
    }
}
