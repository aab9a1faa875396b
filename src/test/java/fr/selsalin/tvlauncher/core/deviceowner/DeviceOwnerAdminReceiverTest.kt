/*
 * Checks the device-admin receiver's manifest declaration, and that the Environment from Koin
 * reports device ownership only once the shadow DevicePolicyManager names that receiver as owner.
 */
package fr.selsalin.tvlauncher.core.deviceowner

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.content.pm.PackageManager
import fr.selsalin.tvlauncher.LauncherTest
import fr.selsalin.tvlauncher.R
import fr.selsalin.tvlauncher.core.environment.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceOwnerAdminReceiverTest : LauncherTest() {

    @Test
    fun `the admin receiver is declared for the system and makes the app device owner`() {
        val receiver = packageManager.getReceiverInfo(DeviceOwnerAdminReceiver.getComponentName(app), PackageManager.GET_META_DATA)
        // The receiver must require BIND_DEVICE_ADMIN, and its meta-data must point to the
        // device_admin policies XML.
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission)
        assertEquals(R.xml.device_admin, receiver.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        // Before makeDeviceOwner the app is not owner. The same lookup reads true right after it.
        assertFalse(koin.get<Environment>().isDeviceOwner)

        makeDeviceOwner()
        assertTrue(koin.get<Environment>().isDeviceOwner)
    }
}
