/*
 * Delegates lock-task package setup to the device-owner controller and returns its
 * DeviceOwnerResult unchanged, so callers handle failure themselves.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerController
import fr.selsalin.tvlauncher.domain.model.DeviceOwnerResult

class ConfigureKioskPackagesUseCase(
    private val deviceOwnerController: DeviceOwnerController,
) {
    operator fun invoke(): DeviceOwnerResult<Unit> =
        deviceOwnerController.configureLockTaskPackages()
}
