/*
 * Tests how tvSlide's permissions are granted, restored, requested and cancelled, through the home
 * screen, through PermissionRepository from Koin, and through TvSlidePermissionManager and
 * StandardPermissionStrategy built directly. installTvSlide registers a package whose permission
 * flags and app-op modes say which requested permissions are granted, together with a launcher
 * activity that can be started. Progress is read as the repository's state flow and as the
 * permission status stored under the permissions preference. As device owner the grant runs by
 * itself; without privileges the user is sent to tvSlide's settings pages, and the screen rechecks
 * when the activity resumes. The grant is expected to start only once the install is marked
 * completed and tvSlide is installed.
 */
package fr.selsalin.tvlauncher.feature.tvslidepermissions

import android.Manifest
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerAdminReceiver
import fr.selsalin.tvlauncher.core.environment.Environment
import fr.selsalin.tvlauncher.core.preferences.InstallerStatus
import fr.selsalin.tvlauncher.core.preferences.PermissionStatus
import fr.selsalin.tvlauncher.core.preferences.PreferenceKeys
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.core.preferences.StateStore
import fr.selsalin.tvlauncher.feature.monitoring.data.MonitorService
import fr.selsalin.tvlauncher.feature.tvslidepermissions.data.StandardPermissionStrategy
import fr.selsalin.tvlauncher.feature.tvslidepermissions.data.TvSlidePermissionManager
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionRepository
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.PermissionState
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.TvSlidePermission
import fr.selsalin.tvlauncher.feature.tvslidepermissions.domain.TvSlidePermissionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf

class TvSlidePermissionsTest : LauncherTest() {

    private val tvSlide = "com.wildcopper.tvslide4droid"
    /**
     * Five permissions, so a complete grant ends as InProgress(5, 5) and partial setups count from
     * this total.
     */
    private val requested = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.SYSTEM_ALERT_WINDOW,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
    )
    private val permissions get() = koin.get<PermissionRepository>()

    /** TvSlide installed with a launcher activity, requesting [requested], of which [granted] are granted. */
    private fun installTvSlide(granted: List<String> = emptyList(), requested: Array<String> = this.requested) {
        shadowOf(packageManager).installPackage(PackageInfo().apply {
            packageName = tvSlide
            applicationInfo = ApplicationInfo().apply { packageName = tvSlide; nonLocalizedLabel = "TvSlide" }
            requestedPermissions = requested
            // Each requested permission's flag is set to granted only if it appears in granted.
            requestedPermissionsFlags = IntArray(requested.size) { if (requested[it] in granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }
        })
        // These two permissions are also read from app ops, so their mode has to agree with
        // granted: allowed if listed, errored if not.
        for ((op, permission) in listOf(
            AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW to Manifest.permission.SYSTEM_ALERT_WINDOW,
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE to Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )) {
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, packageManager.getApplicationInfo(tvSlide, 0).uid, tvSlide,
                if (permission in granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        }
        val main = ComponentName(tvSlide, "$tvSlide.Main")
        shadowOf(packageManager).addActivityIfNotPresent(main)
        // A launcher activity, so that monitoring and the test can see tvSlide being started.
        shadowOf(packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun installCompleted() = save(PreferenceKeys.Installer.STATE, StateStore.encodeInstallerStatus(InstallerStatus.COMPLETED))

    private fun state() = runBlocking { permissions.observePermissionState().first() }

    private fun persistedStatus() = runBlocking {
        StateStore.decodePermissionStatus(koin.get<PreferencesManager>().observeString(PreferenceKeys.Permissions.STATE).first())
    }

    /**
     * Drains every started activity, so each call returns only the starts made since the previous
     * call.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun `as device owner the grant runs by itself and its completion starts monitoring`() {
        makeDeviceOwner()
        installTvSlide()
        installCompleted()
        val states = mutableListOf<PermissionState>()
        // An unconfined collector records every emission as it happens, including the intermediate
        // InProgress values that a later first() would miss.
        CoroutineScope(Dispatchers.Unconfined).launch { permissions.observePermissionState().collect { states += it } }

        launch()

        awaitText("TvSlide en arrière-plan - relancement...")
        until { persistedStatus() == PermissionStatus.COMPLETED }
        // All five were granted in sequence before the grant completed.
        assertTrue(states.toString(), PermissionState.InProgress(5, 5) in states)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        requested.forEach {
            assertEquals(it, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(DeviceOwnerAdminReceiver.getComponentName(app), tvSlide, it))
        }
        // Completing the grant starts the monitoring service and then launches tvSlide.
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(startedActivities().any { it.component?.packageName == tvSlide })
    }

    @Test
    fun `without privileges the TvSlide permissions screen opens the settings page and completes once all are granted`() {
        // Worked count: the three media permissions are granted by flag and storage by the app op
        // below, leaving overlay as the only missing one, so the screen shows 4 of 5.
        installTvSlide(granted = requested.drop(2))
        setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, tvSlide) // read for WRITE_EXTERNAL_STORAGE
        installCompleted()
        val scenario = launch()

        awaitText("Permissions TvSlide")
        until { state() == PermissionState.InProgress(4, 5) }
        // Discards the activity start made by launching, so the next drain holds only the settings
        // page.
        startedActivities() // the launcher's own start
        compose.onNodeWithText("Accorder").performClick()
        until { compose.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        val settings = startedActivities().single()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:$tvSlide", settings.dataString)

        setAppOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, tvSlide)
        // Cycling the activity through STARTED and RESUMED triggers the recheck, which now finds 5
        // of 5.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until { state() == PermissionState.Completed && persistedStatus() == PermissionStatus.COMPLETED }

        compose.onNodeWithText("Retour").performClick()
        awaitText("TvSlide en arrière-plan - relancement...")
    }

    @Test
    fun `storage is granted by TvSlide's own all-files access, not the launcher's`() {
        // Everything except WRITE_EXTERNAL_STORAGE is granted, so storage alone decides between 4
        // and 5.
        installTvSlide(granted = requested.drop(1))
        fun storage(): TvSlidePermissionState {
            // A fresh manager on each call, so it reads the app-op modes as they are now.
            val manager = TvSlidePermissionManager(app, koin.get(), koin.get(), koin.get())
            var listed = emptyList<TvSlidePermission>()
            until { listed = runBlocking { manager.observeIndividualPermissions().first() }; listed.isNotEmpty() }
            return listed.single { it.permission == Manifest.permission.WRITE_EXTERNAL_STORAGE }.state
        }
        // Returns the granted count that the strategy passes to its progress callback, or -1 if
        // the callback never runs.
        fun counted() = runBlocking { var granted = -1; StandardPermissionStrategy(app).grantPermissions(tvSlide) { n, _ -> granted = n }; granted }

        // All-files access given to the launcher's own package does not count for tvSlide's
        // storage.
        setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.packageName)
        assertEquals(TvSlidePermissionState.DENIED, storage())
        assertEquals(4, counted())
        setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, tvSlide)
        assertEquals(TvSlidePermissionState.GRANTED, storage())
        assertEquals(5, counted())
    }

    @Test
    fun `with TvSlide not installed the grant does not start`() {
        // Install is marked completed but tvSlide is absent, so the grant must not start.
        makeDeviceOwner()
        installCompleted()
        launch()

        awaitText("Installation réussie")
        // Gives a wrongly started grant a second to show up.
        advance(1_000)
        assertEquals(PermissionState.NotStarted, state())
        assertEquals(PermissionStatus.NOT_STARTED, persistedStatus())
    }

    @Test
    fun `COMPLETED is restored while IN_PROGRESS and ERROR restore as NotStarted and the grant runs again`() {
        installTvSlide()
        // Stores a status, builds a new manager so it restores from storage, waits until the state
        // leaves NotStarted, then pauses so that a rerun grant can progress.
        fun restored(status: PermissionStatus): PermissionState {
            save(PreferenceKeys.Permissions.STATE, StateStore.encodePermissionStatus(status))
            val manager = TvSlidePermissionManager(app, koin.get(), koin.get(), koin.get())
            until { runBlocking { manager.observePermissionState().first() } != PermissionState.NotStarted }
            Thread.sleep(300)
            return runBlocking { manager.observePermissionState().first() }
        }
        assertEquals(PermissionState.Completed, restored(PermissionStatus.COMPLETED))
        // IN_PROGRESS is not restored as is: the grant reruns and reports all five requested
        // permissions.
        assertEquals(5, (restored(PermissionStatus.IN_PROGRESS) as PermissionState.InProgress).total)
        assertEquals(5, (restored(PermissionStatus.ERROR) as PermissionState.InProgress).total)
    }

    @Test
    fun `a device owner strategy the device policy refuses ends the grant in Error on home`() {
        // Claims device owner in the Environment without making the app device owner, so the
        // device-policy grant is refused.
        koin.loadModules(listOf(module {
            single<Environment> {
                object : Environment {
                    override val isDeviceOwner = true
                    override val isRoot = false
                    override val architecture = "armeabi-v7a"
                }
            }
        }), allowOverride = true)
        installTvSlide()
        installCompleted()
        launch()

        // The refusal message reaches home through the Error state.
        awaitText("Échec de l'octroi des permissions : Not configured as device owner - cannot grant permissions")
        until { persistedStatus() == PermissionStatus.ERROR }
    }

    @Test
    fun `each permission is requested on its own settings page of TvSlide and others are refused`() {
        // Returns the activity the request started, which is consumed from the queue.
        fun request(permission: String) = runBlocking { permissions.requestPermissionThroughUI(permission) }.let { shadowOf(app).nextStartedActivity }

        for ((permission, action) in listOf(
            Manifest.permission.READ_MEDIA_VIDEO to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE to Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        )) {
            val intent = request(permission)
            assertEquals(action, intent.action)
            assertEquals("package:$tvSlide", intent.dataString)
        }
        // A permission outside the supported set has no settings page, and the request throws.
        assertThrows(UnsupportedOperationException::class.java) { request(Manifest.permission.CAMERA) }
    }

    @Test
    fun `cancelling a running grant returns it to NotStarted`() {
        makeDeviceOwner()
        // Forty placeholder permissions make the grant long enough to be caught while it is
        // running.
        installTvSlide(requested = Array(40) { "android.permission.P$it" })

        // Cancels only once some, but not all, permissions have been granted, so a grant is really
        // in progress.
        until { (state() as? PermissionState.InProgress)?.granted in 1..30 }
        runBlocking { permissions.cancelPermissionGrant() }
        // Lets the cancelled grant wind down before the state is read.
        Thread.sleep(300)
        assertEquals(PermissionState.NotStarted, state())
    }
}
