package fr.selsalin.tvlauncher.feature.defaultlauncher.domain

/**
 * Whether TVLauncher is currently the device's default HOME app.
 */
enum class DefaultLauncherState {
    DEFAULT,
    NOT_DEFAULT
}

/**
 * True only for DEFAULT.
 */
val DefaultLauncherState.isDefault: Boolean
    get() = this == DefaultLauncherState.DEFAULT
