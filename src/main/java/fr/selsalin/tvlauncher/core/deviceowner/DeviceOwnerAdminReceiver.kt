package fr.selsalin.tvlauncher.core.deviceowner

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/**
 * Device admin component of the launcher (`res/xml/device_admin`). Once it is made device owner,
 * the device-owner strategies and [DeviceOwnerController] act through it.
 */
class DeviceOwnerAdminReceiver : DeviceAdminReceiver() {

    companion object {
        fun getComponentName(context: Context): ComponentName =
            ComponentName(context.applicationContext, DeviceOwnerAdminReceiver::class.java)
    }
}
