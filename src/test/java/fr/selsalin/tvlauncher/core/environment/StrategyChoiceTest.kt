/*
 * Checks which strategy four factories pick for each of the four combinations of the device-owner
 * and root flags. A fake Environment is passed straight to the factories, so Koin's Environment
 * plays no part. choices builds one strategy per factory and keeps only its class. Each assertion
 * therefore compares four classes in a fixed order: launcher permissions, HOME, installer, then
 * TvSlide permissions.
 */
package fr.selsalin.tvlauncher.core.environment

import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.feature.defaultlauncher.data.DeviceOwnerHomeStrategy
import fr.selsalin.tvlauncher.feature.defaultlauncher.data.HomeStrategyFactory
import fr.selsalin.tvlauncher.feature.defaultlauncher.data.RootHomeStrategy
import fr.selsalin.tvlauncher.feature.defaultlauncher.data.StandardHomeStrategy
import fr.selsalin.tvlauncher.feature.installer.data.InstallerStrategyFactory
import fr.selsalin.tvlauncher.feature.installer.data.SilentInstallStrategy
import fr.selsalin.tvlauncher.feature.installer.data.StandardInstallStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.DeviceOwnerStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.LauncherPermissionsStrategyFactory
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.RootStrategy
import fr.selsalin.tvlauncher.feature.launcherpermissions.data.StandardStrategy
import fr.selsalin.tvlauncher.feature.tvslidepermissions.data.DeviceOwnerPermissionStrategy
import fr.selsalin.tvlauncher.feature.tvslidepermissions.data.PermissionStrategyFactory
import fr.selsalin.tvlauncher.feature.tvslidepermissions.data.RootPermissionStrategy
import fr.selsalin.tvlauncher.feature.tvslidepermissions.data.StandardPermissionStrategy
import org.junit.Assert.assertEquals
import org.junit.Test

class StrategyChoiceTest : LauncherTest() {

    /**
     * The architecture keeps a default value, and only the two flags change between cases.
     */
    private class FakeEnvironment(
        override val isDeviceOwner: Boolean,
        override val isRoot: Boolean,
        override val architecture: String = "arm64-v8a",
    ) : Environment

    /**
     * Two factories build through provide() and two through createStrategy(). The list order is
     * the order every expected list follows.
     */
    private fun choices(env: Environment) = listOf(
        LauncherPermissionsStrategyFactory(app, env).provide(),
        HomeStrategyFactory(app, env).provide(),
        InstallerStrategyFactory(app, env).createStrategy(),
        PermissionStrategyFactory(app, env).createStrategy(),
    ).map { it::class }

    @Test
    fun `each factory picks the owner, root or standard strategy from the environment`() {
        // Owner and root: three factories take their owner branch, but the TvSlide permission
        // factory picks the root strategy. For that factory, root takes precedence over ownership.
        assertEquals(
            listOf(DeviceOwnerStrategy::class, DeviceOwnerHomeStrategy::class, SilentInstallStrategy::class, RootPermissionStrategy::class),
            choices(FakeEnvironment(isDeviceOwner = true, isRoot = true)),
        )
        // Owner without root: the TvSlide permission factory now falls back to its owner strategy.
        assertEquals(
            listOf(DeviceOwnerStrategy::class, DeviceOwnerHomeStrategy::class, SilentInstallStrategy::class, DeviceOwnerPermissionStrategy::class),
            choices(FakeEnvironment(isDeviceOwner = true, isRoot = false)),
        )
        // Root without owner: the installer still installs silently, and the other three take
        // their root strategies.
        assertEquals(
            listOf(RootStrategy::class, RootHomeStrategy::class, SilentInstallStrategy::class, RootPermissionStrategy::class),
            choices(FakeEnvironment(isDeviceOwner = false, isRoot = true)),
        )
        // With neither flag, every factory picks its standard strategy.
        assertEquals(
            listOf(StandardStrategy::class, StandardHomeStrategy::class, StandardInstallStrategy::class, StandardPermissionStrategy::class),
            choices(FakeEnvironment(isDeviceOwner = false, isRoot = false)),
        )
    }
}
