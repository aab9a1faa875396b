/*
 * Reads the controller's isDeviceOwner property again on every call and keeps no cached value.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.core.deviceowner.DeviceOwnerController

class IsDeviceOwnerUseCase(
    private val deviceOwnerController: DeviceOwnerController,
) {
    operator fun invoke(): Boolean = deviceOwnerController.isDeviceOwner
}
