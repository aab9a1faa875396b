/*
 * Asks DefaultLauncherHelper on every invocation whether this app is the default launcher.
 */
package fr.selsalin.tvlauncher.domain.usecase

import fr.selsalin.tvlauncher.core.util.DefaultLauncherHelper

class IsDefaultLauncherUseCase(
    private val defaultLauncherHelper: DefaultLauncherHelper,
) {
    operator fun invoke(): Boolean = defaultLauncherHelper.isDefaultLauncher()
}
