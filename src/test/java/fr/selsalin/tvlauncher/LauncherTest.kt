/*
 * Shared base for Robolectric tests that start MainActivity and read its Compose tree. Before each
 * test, ownUid gives the fake device shared storage and maps the app's uid to its package. After
 * each test, stopKoin clears the global Koin so the next test's new application can start its own.
 * Helpers set up the fake system before launch(): they install apps, grant permissions and app
 * ops, make the app device owner or preferred HOME, and save preferences through Koin. The waiting
 * helpers move Robolectric's clock in 50 ms steps, so the app's delayed work runs while a test
 * polls for a condition.
 */
package fr.selsalin.tvlauncher

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.datastore.preferences.core.Preferences
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerAdminReceiver
import fr.selsalin.tvlauncher.core.preferences.PreferencesManager
import fr.selsalin.tvlauncher.ui.screen.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Base of the tests that run the launcher as the host starts it: Robolectric makes a new
 * [TvLauncherApplication][fr.selsalin.tvlauncher.app.TvLauncherApplication] (and so a new Koin) for
 * each test, and Koin is stopped after it.
 */
@RunWith(AndroidJUnit4::class)
abstract class LauncherTest {

    /**
     * An empty rule starts no activity itself. It attaches to the content of whatever launch()
     * starts, so a test can prepare packages and permissions first.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val packageManager: PackageManager get() = app.packageManager
    /**
     * This is read on each access because every test gets a new Koin. A cached instance would
     * belong to the stopped context of an earlier test.
     */
    protected val koin get() = GlobalContext.get()

    @Before
    fun ownUid() {
        // A device has shared storage and maps the app's uid to its package; Robolectric has
        // neither until told, and Environment.isExternalStorageManager() reads both.
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(packageManager).setPackagesForUid(Process.myUid(), app.packageName)
    }

    @After
    fun stopKoinAfterTest() {
        // Koin is global state. The next test's application cannot start a second Koin while this
        // one is still running.
        stopKoin()
    }

    /**
     * The activity starts only here, after a test has finished setting up the fake system.
     */
    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Runs the main looper, and Robolectric's clock with it, until [condition] holds. */
    protected fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The deadline is wall-clock time, not Robolectric time. Each round moves the fake clock
        // 50 ms but sleeps only 5 ms, so a 20 s timeout can cover up to about 200 s of fake time.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException, and await turns that into an assertion failure.
            check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
            advance(50)
            // The short real sleep lets work on other threads, such as network or IO coroutines,
            // move on between rounds. That work does not run on the main looper.
            Thread.sleep(5)
        }
    }

    protected fun await(matcher: SemanticsMatcher) {
        try {
            until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: IllegalStateException) {
            // The message carries the whole semantics tree, so a failure shows what was on screen
            // instead.
            throw AssertionError("${matcher.description} not shown in\n${compose.onRoot().printToString()}", e)
        }
    }

    protected fun awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring))

    protected fun advance(ms: Long) {
        // idleFor moves the fake clock forward by ms and runs every main-looper task that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * runBlocking makes the save finish before the test goes on.
     */
    protected fun save(key: Preferences.Key<String>, value: String) = runBlocking {
        koin.get<PreferencesManager>().saveString(key, value)
    }

    protected fun makeDeviceOwner() {
        val admin = DeviceOwnerAdminReceiver.getComponentName(app)
        val dpm = shadowOf(app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
        // The component is made an active admin before it is named device owner.
        dpm.setActiveAdmin(admin)
        dpm.setDeviceOwner(admin)
    }

    /** Every permission the launcher lists, standard and privileged, granted. */
    protected fun grantLauncherPermissions() {
        // This grants every permission in the manifest's requested list. The !! throws if the
        // package requests none.
        shadowOf(app).grantPermissions(*packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // Installing packages is allowed separately from the permission grants.
        shadowOf(packageManager).setCanRequestPackageInstalls(true)
        // All-files access is an app op rather than a runtime permission, so it is set through
        // AppOpsManager.
        setAppOp(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.packageName)
    }

    /** Makes this app the HOME app the system prefers. */
    protected fun makeDefaultHome() {
        // HOME plus DEFAULT is the intent filter the system resolves when it goes home.
        val home = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val activity = android.content.ComponentName(app, MainActivity::class.java)
        @Suppress("DEPRECATION")
        packageManager.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(activity), activity)
    }

    protected fun setAppOp(op: String, packageName: String) {
        // App-op modes are keyed by uid and package, so the uid is looked up from the installed
        // app.
        val uid = packageManager.getApplicationInfo(packageName, 0).uid
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as android.app.AppOpsManager)
            .setMode(op, uid, packageName, android.app.AppOpsManager.MODE_ALLOWED)
    }

    /** Installs an app with a launcher activity named [label]. */
    protected fun installApp(packageName: String, label: String, category: String = Intent.CATEGORY_LAUNCHER): PackageInfo {
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = android.content.pm.ApplicationInfo().apply {
                this.packageName = packageName
                // The label is set on both the application and the activity, so it is found
                // wherever it is read.
                nonLocalizedLabel = label
            }
        }
        shadowOf(packageManager).installPackage(info)
        // Every fake app gets one activity named after its package with ".Main".
        val component = android.content.ComponentName(packageName, "$packageName.Main")
        shadowOf(packageManager).addActivityIfNotPresent(component).nonLocalizedLabel = label
        // The MAIN filter with the given category makes the activity launchable: LAUNCHER by
        // default, or LEANBACK_LAUNCHER for TV-only apps.
        shadowOf(packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) },
        )
        return info
    }
}
