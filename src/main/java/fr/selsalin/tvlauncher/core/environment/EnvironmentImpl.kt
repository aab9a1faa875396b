package fr.selsalin.tvlauncher.core.environment

import android.os.Build
import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerController
import java.io.File

/**
 * Implémentation Android de [Environment]. Chaque lecture interroge l'appareil à nouveau.
 */
class EnvironmentImpl(
    private val deviceOwnerController: DeviceOwnerController,
) : Environment {

    override val isDeviceOwner: Boolean
        get() = deviceOwnerController.isDeviceOwner

    override val isRoot: Boolean
        get() = SU_PATHS.any { File(it).exists() }

    override val architecture: String
        get() = Build.SUPPORTED_ABIS.first()

    companion object {
        // Where Android builds and root tools install the su binary.
        private val SU_PATHS = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/vendor/bin/su",
        )
    }
}
